/*
 * Abstract base for one register of value type T. It holds the register type, its number, an id
 * made from the type letter and the number, and the name of its controller. The controller is
 * looked up lazily in ControllerRegistry. setValue sends a WriteAction through that controller and
 * does nothing if the controller or the value is null.
 */
package eu.ixmero.register;

import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.cloud.CloudController;
import eu.ixmero.action3.ReadAction;
import eu.ixmero.action3.WriteAction;
import eu.ixmero.generic.ObservableBase;
import eu.ixmero.utils.Log;

/**
 * Class representing single register. Each register should have unique ID and know which controller is using him.
 */
public abstract class Register<T> extends ObservableBase
{
	RegisterType type = RegisterType.RW_BITS;
	int registerNumber;
	private long timestamp;
	private volatile String id;
	private String controllerId;
	private CloudController controller;

	public Register(String controllerName, RegisterType type, int registerNumber)
	{
		// getBits is called from this constructor, before any subclass fields are initialised. A
		// null type or one whose bit width does not match is replaced by the RW_BITS default after
		// a warning.
		if(type == null || type.bits != getBits())
			Log.warn("Creating Register16b with null or wrong type");
		else
			this.type = type;

		this.registerNumber = registerNumber;
		this.controllerId = controllerName;

		id = createId(this.type, registerNumber);
	}

	public abstract ReadAction readRequest();
	public abstract ReadAction writeRequest();
	public abstract int getBits();

	public final void setValue(T value)
	{
		if(getController() != null && value != null)
		{
			// A CharacterRegister sends its char as it is; any other subclass must hold a Boolean,
			// which is sent as char 1 or 0.
			WriteAction writeAction = new WriteAction(id, this instanceof CharacterRegister  ? ((Character)value).charValue() : ((Boolean)value).booleanValue() ? (char)1 : (char)0);

			StringBuilder builder = new StringBuilder("Setting value: ");
			builder.append(id).append(": ").append(value.toString());
			getController().executeRequest(writeAction);
		}
	}

	protected final void updateTimestamp()
	{
		this.timestamp = System.currentTimeMillis();
	}

	public final String getId()
	{
		return id;
	}

	/**
	 * The id is the type letter followed by the number, so RW_REGISTERS with 5 gives "H5"; a null
	 * type gives null.
	 */
	public static String createId(RegisterType type, int registerNumber)
	{
		if(type == null)
			return null;

		return new StringBuilder().append(type.regType).append(Integer.toString(registerNumber)).toString();
	}

	/**
	 * The first successful lookup is cached; a null result is retried on the next call.
	 */
	public final CloudController getController()
	{
		if(controller == null)
			controller = (CloudController) ControllerRegistry.getController(controllerId);

		return controller;
	}
}
