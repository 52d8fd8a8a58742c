/*
 * Describes a controller reached over Modbus. Its cloud id and port can be changed only outside
 * the app, and it keeps a serialized SpecialDeviceInfoDatabase as its static bindings. The
 * database is built in the constructor. initialize() or getStaticBindings() rebuild it if it is
 * missing, and otherwise initialize() re-registers its listeners.
 */
package eu.ixmero.info.controllerinfo;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.info.SpecialDeviceInfoDatabase;
import eu.ixmero.utils.Log;

public class ClimatixModbusControllerInfo extends ControllerInfo {

    private static final long serialVersionUID = -8935336799948871060L;

    /**
     * Not transient, unlike in the JSON controller, so it is serialized together with the
     * controller.
     */
    private SpecialDeviceInfoDatabase specialDeviceInfoDatabase;

    public static final String defaultName = "Climatix Modbus Controller";

    private String cloudApId;
    private Long cloudPort;

    public ClimatixModbusControllerInfo(String uid) {
        super(uid);
        // The uid also serves as the initial name.
        setName(uid);
        specialDeviceInfoDatabase = new SpecialDeviceInfoDatabase(this);
    }

    @Override
    public ControllerType getType() {
        return ControllerType.CLIMATIX_MODBUS;
    }

    public String getCloudApId() {
        return cloudApId;
    }

    public void setCloudApId(String cloudApId) {
        if(GlobalContext.isApp()){
            Log.error("Can't modify Config from Android");
            return;
        }
        this.cloudApId = cloudApId;
        this.notifyChange();
    }

    public Long getCloudPort() {
        return cloudPort;
    }

    public void setCloudPort(Long cloudPort) {
        if(GlobalContext.isApp()){
            Log.error("Can't modify Config from Android");
            return;
        }
        this.cloudPort = cloudPort;
        this.notifyChange();
    }

    @Override
    public void initialize() {
        super.initialize();
        // A database absent after deserialization is rebuilt, and a change is notified so
        // listeners see the new instance.
        if(specialDeviceInfoDatabase==null){
            Log.warn("SpecialDeviceInfoDatabase has not beed deserialized but created dynamically");
            specialDeviceInfoDatabase = new SpecialDeviceInfoDatabase(this);
            notifyChange();
        }else{
            // A deserialized database needs its listeners wired again.
            specialDeviceInfoDatabase.initializeListeners();
        }
    }

    @Override
    public SpecialDeviceInfoDatabase getStaticBindings(){
        // This repeats the fallback from initialize() for callers that ask for bindings before
        // initialize() has run.
        if(specialDeviceInfoDatabase==null){
            Log.warn("SpecialDeviceInfoDatabase has not beed deserialized but created dynamically");
            specialDeviceInfoDatabase = new SpecialDeviceInfoDatabase(this);
            notifyChange();
        }
        return specialDeviceInfoDatabase;
    }

}
