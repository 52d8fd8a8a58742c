/*
 * Gives each binding in the collection a 1-based modbus register number, in the collection's
 * iteration order, and writes it back into the binding; nothing is returned. A separate running
 * counter is kept for each of the four register types, so each address space is numbered on its
 * own from 1. A binding whose object type, object id, member id, data type and register type all
 * match an earlier binding reuses that binding's number and does not advance any counter.
 */
package eu.ixmero.register;

import eu.ixmero.binding.BindingInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Assigns new modbus registers addresses. Can be also used to recalculate and override old addresses.
 */
public final class AddressAssigner
{
	/**
	 * Assign new registers addresses.
	 */
	public static void assignAddresses(Collection<BindingInfo> bindings)
	{
		// Reset address counters
		int roBitsAddress = 0;
		int rwBitsAddress = 0;
		int roRegsAddress = 0;
		int rwRegsAddress = 0;

		// Keyed by the five identifying fields; it is local, so each call starts numbering afresh
		// and keeps nothing from earlier calls.
		Map<String, BindingInfo> bindingsMap = new HashMap<>();
		String key;
		BindingInfo existingBinding;

		// Assign available addresses
		for(BindingInfo bindingInfo : bindings)
		{
			// Incomplete bindings get a null register number and use no address space; null
			// entries are skipped.
			if(bindingInfo == null || bindingInfo.getObjectType() == null || bindingInfo.getObjectId() == null || bindingInfo.getMemberId() == null ||
					bindingInfo.getModbusDataType() == null || bindingInfo.getModbusRegisterType() == null)
			{
				if(bindingInfo != null)
					bindingInfo.setModbusRegisterNumber(null);
				continue;
			}

			key = bindingInfo.getObjectType() + " " + bindingInfo.getObjectId() + " " + bindingInfo.getMemberId() + " " + bindingInfo.getModbusDataType() + " " + bindingInfo.getModbusRegisterType();

			if((existingBinding = bindingsMap.get(key)) == null)
			{
				// Assign new address
				switch (bindingInfo.getModbusRegisterType())
				{
					case RO_BITS:
						// The number is the counter plus one, and the counter then grows by the
						// binding's register count: a first RO_BITS binding of count 2 gets 1 and
						// the next RO_BITS binding gets 3.
						bindingInfo.setModbusRegisterNumber(roBitsAddress + 1);
						roBitsAddress += bindingInfo.getModbusRegisterCount();
						break;
					case RW_BITS:
						bindingInfo.setModbusRegisterNumber(rwBitsAddress + 1);
						rwBitsAddress += bindingInfo.getModbusRegisterCount();
						break;
					case RO_REGISTERS:
						bindingInfo.setModbusRegisterNumber(roRegsAddress + 1);
						roRegsAddress += bindingInfo.getModbusRegisterCount();
						break;
					case RW_REGISTERS:
						bindingInfo.setModbusRegisterNumber(rwRegsAddress + 1);
						rwRegsAddress += bindingInfo.getModbusRegisterCount();
						break;
				}
			}
			else
			{
				// Assign same address as similar binding
				bindingInfo.setModbusRegisterNumber(existingBinding.getModbusRegisterNumber());
			}

			// Save this binding as reference
			bindingsMap.put(key, bindingInfo);
		}


	}
}
