/*
 * Gson-backed model of one member record: fromJson reads the raw fields, then, unless the state
 * already marks an error, converts low, high and value into typed forms kept in transient fields.
 * The state drives the rest: isError compares it with SUCCESS, and a value that fails to parse
 * flips it to PARSE_ERROR. Static factories build bare records that carry only an error state.
 */
package eu.ixmero.climatix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import eu.ixmero.controller.climatix.ValueType;
import eu.ixmero.controller.climatix.MemberErrorCode;
import eu.ixmero.generic.StringTypeAdapter;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.NumberUtils;

import java.math.BigDecimal;

public class ClimatixJson {
	/**
	 * One parser shared by every fromJson call, with StringTypeAdapter handling every String
	 * field.
	 */
	private transient static Gson gsonParser = new GsonBuilder().registerTypeAdapter(String.class, StringTypeAdapter.stringAdapter).create();
	
	private String id;
	private Integer state;
	private Integer rep;
	public String descr;
	private String low, high;
	private String value;
	
	/** Filled after deserialization, should be accessed via get Methods */
	private transient Object parsedValue;
	/**
	 * Transient, so Gson skips these; only fromJson fills them, and they stay null when the bound
	 * is absent or unparsable.
	 */
	private transient BigDecimal lowDecimal;
	private transient BigDecimal highDecimal;
	
	
	public final boolean isError(){
        if (this.getState() != MemberErrorCode.SUCCESS){
            return true;
        } return false;
	}
	
	public final String getId() { return id; }
	public final MemberErrorCode getState(){ return MemberErrorCode.fromCode(state); }
	/**
	 * A missing rep yields 0, which fromJson treats as no representation; otherwise the code is
	 * mapped through ValueType.valueAt.
	 */
	public final int getRepresentation() { checkError(); if (rep == null) return 0; else return ValueType.valueAt(rep); }
	public final String getDescr() { checkError(); return descr; }
	
	public final BigDecimal getLowDecimal() { checkError(); return lowDecimal; }
	public final BigDecimal getHighDecimal() { checkError(); return highDecimal; }
	
	/**
	 * Only logs; the calling getter still returns whatever the field holds.
	 */
	private void checkError(){
		if (isError()){
			Log.error("Working with ClimatixJSON which contains error!");
		}
	}
	
	/**
	 * True only when the JSON carried no state field at all.
	 */
	public final boolean hasNoState(){
		if (state == null) return true;
		return false;
	}
	
	public static ClimatixJson fromJson(JsonObject json){
		try {
			ClimatixJson parsed = gsonParser.fromJson(json, ClimatixJson.class);
			// Error records skip all value parsing, so their typed fields stay null.
			if (parsed.isError()) return parsed;
			
			if (parsed.low != null){
				try {
					parsed.lowDecimal = NumberUtils.parseDecimal(parsed.low);
				} catch (Exception e) {
					Log.exception(e);
				}
			}
			
			if (parsed.high != null){
				try {
					parsed.highDecimal = NumberUtils.parseDecimal(parsed.high);
				} catch (Exception e) {
					Log.exception(e);
				}
			}
			
			if (parsed.value != null){
				// A value with no representation is logged and left unparsed, so getParsedValue
				// returns null.
				if (parsed.getRepresentation() == 0){
					Log.error("ClimatixJSON representation is null!");
				}else{
					// Representations not listed below leave parsedValue null without changing the
					// state.
					switch(parsed.getRepresentation()){
					case ValueType.STRING:
						parsed.parsedValue = parsed.value;
						break;
					case ValueType.REAL:
						try {
							parsed.parsedValue = NumberUtils.parseDecimal(parsed.value);
						} catch (Exception e) {
							// Marking the state makes isError true for this record while
							// parsedValue stays null.
							parsed.state = MemberErrorCode.PARSE_ERROR.getCode();
							Log.error("Double parse error",e);
						}
						break;
					// These kinds all parse to Long; "42" gives 42L, while "4.2" throws and sets
					// PARSE_ERROR.
					case ValueType.INTEGER:
					case ValueType.ENUM:
					case ValueType.TIME:
					case ValueType.DATE:
					case ValueType.WEEK_N_DAY:
						try {
							parsed.parsedValue = Long.valueOf(parsed.value);
						} catch (Exception e) {
							parsed.state = MemberErrorCode.PARSE_ERROR.getCode();
							Log.error("Long parse error",e);
						}
						break;
					}
				}
			}
			return parsed;
		} catch (Exception e) {
			Log.error("Invalid JSON deserialization: \""+json+"\"", e);
			return deserializationError();
		}
	}
	
	/** Creates climatixJson with error state TIMEOUT */
	public static ClimatixJson timeout(){
		ClimatixJson err = new ClimatixJson();
		err.state = MemberErrorCode.TIMEOUT.getCode();
		return err;
	}
	
	/** Creates climatixJSON with error state NULL_STATE */
	public static ClimatixJson nullState(){
		ClimatixJson err = new ClimatixJson();
		err.state = MemberErrorCode.NULL_STATE.getCode();
		return err;
	}
	
	/** Creates ClimatixJSON with error state DESERIALIZATION_ERROR */
	public static ClimatixJson deserializationError(){
		ClimatixJson err = new ClimatixJson();
		err.state = MemberErrorCode.DESERIALIZATION_ERROR.getCode();
		return err;
	}
	
	/** Creates ClimatixJSON with error state UNAUTHORIZED */
	public static ClimatixJson unauthorized(){
		ClimatixJson err = new ClimatixJson();
		err.state = MemberErrorCode.UNAUTHORIZED.getCode();
		return err;
	}
	
	/** Creates ClimatixJSON with error state CANCELLED */
	public static ClimatixJson cancelled(){
		ClimatixJson err = new ClimatixJson();
		err.state = MemberErrorCode.CANCELLED.getCode();
		return err;
	}
	
	/** Can return null - e.g. when state is not SUCCESS */
	public final Object getParsedValue(){
		return parsedValue;
	}
}
