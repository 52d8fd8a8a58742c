package eu.ixmero.action.dispatch;

import eu.ixmero.controller.Controller;
import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.action.ReadAction;
import eu.ixmero.action.WriteAction;
import eu.ixmero.info.controllerinfo.ControllerType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Action dispatcher is used to receive and propagate events of readAction and writeAction for one (controller, JSON ID) couple.
 * There should be only one action dispatcher for one such couple. For creating valid action dispatchers use {@link GenericMemberDatabase}.
 * Note it is not possible to create action dispatcher for {@link ControllerType}.CLIMATIX controllers.  
 * */
public final class ActionDispatcher {
	private String jsonId;
	private Controller controller;
	
	/**
	 * Package-private, so instances come from GenericMemberDatabase.obtain. Throws for a null
	 * controller, a CLIMATIX controller, or a null or empty jsonId.
	 */
	ActionDispatcher(Controller controller, String jsonId){
		if (controller == null) throw new RuntimeException("controller is null");
		if (controller.getInfo().getType() == ControllerType.CLIMATIX) throw new RuntimeException("controller is not generic type");
		if (jsonId == null || jsonId.isEmpty()) throw new RuntimeException("jsonId is null or empty");
		
		
		this.controller = controller;
		this.jsonId = jsonId;		
	}
	
	/**
	 * beforeRead runs on every listener before the request is queued. afterRead runs later from
	 * the request callback with its result.
	 */
	public final void read(final boolean promote, final boolean special){
		for (ActionListener l : listeners){
			l.beforeRead();
		}
		final ReadAction ra = new ReadAction(jsonId);
		if (promote) ra.promote();
		ra.setSpecial(special);
		ra.setCallback((ActionResult res) -> {
			for (ActionListener l : listeners){
				l.afterRead(res);
			}return null;
		});
		controller.executeRequest(ra);
	}
	
	/**
	 * The token is not sent. It is passed back unchanged to afterWrite so listeners can match a
	 * write to its result.
	 */
	public final void write(final String write, final Object token){
		for (ActionListener l : listeners){
			l.beforeWrite();
		}
		final WriteAction wa = new WriteAction(jsonId, write);
		wa.setCallback((ActionResult res) -> {
			for (ActionListener l : listeners){
				l.afterWrite(write, token, res);
			}return null;
		});
		controller.executeRequest(wa);
	}
	
	
    /**
     * Copy-on-write, so adding or removing listeners during a callback loop does not disturb the
     * iteration. Adding the same listener twice has no effect.
     */
    private final transient Set<ActionListener> listeners = new CopyOnWriteArraySet<>();
    public final void addListener(ActionListener listener) {
        listeners.add(listener);
    }
    public final void removeListener(ActionListener listener) {
        listeners.remove(listener);
    }
    public final void clearListeners() { listeners.clear(); }
}
