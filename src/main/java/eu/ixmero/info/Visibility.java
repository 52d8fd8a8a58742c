/*
 * Decides whether an item is visible by running an ordered list of rules against a map of topology
 * items. Action says what a rule does when its condition holds: hide, show, do nothing, or
 * continue at a later rule index. Condition says what the rule tests. Rule holds one condition,
 * target id, value and action. Rules holds the ordered list and a default-hidden flag, and relays
 * every rule change to its own listeners. Editing the list through Rules keeps jump indices
 * consistent. evaluateVisibility starts from the default and walks the list from index 0.
 */
package eu.ixmero.info;

import eu.ixmero.config.ProjectConfig;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.interfaces.StringComparator;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.generic.ObservableBase;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.MultiStringDeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.localization.Language;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds only the nested types and the static evaluator; there is no instance state.
 */
public class Visibility {
	
	/**
	 * row is the zero-based index of the rule a jump continues at, and is null for HIDE, SHOW and
	 * NONE; minimalRow is always row minus 2 and is the highest rule index that may use that jump.
	 */
	public static enum Action {
		HIDE(null, 0, "Hide"),
		SHOW(null, 0, "Show"),
		NONE(null, 0, "None"), // do nothing
		JUMP_2(2, 0, "Jump to 2"),
		JUMP_3(3, 1, "Jump to 3"),
		JUMP_4(4, 2, "Jump to 4"),
		JUMP_5(5, 3, "Jump to 5"),
		JUMP_6(6, 4, "Jump to 6"),
		JUMP_7(7, 5, "Jump to 7"),
		JUMP_8(8, 6, "Jump to 8"),
		JUMP_9(9, 7, "Jump to 9"),
		JUMP_10(10, 8, "Jump to 10"),
		JUMP_11(11, 9, "Jump to 11"),
		JUMP_12(12, 10, "Jump to 12"),
		JUMP_13(13, 11, "Jump to 13"),
		JUMP_14(14, 12, "Jump to 14"),
		JUMP_15(15, 13, "Jump to 15"),
		JUMP_16(16, 14, "Jump to 16"),
		JUMP_17(17, 15, "Jump to 17"),
		JUMP_18(18, 16, "Jump to 18"),
		JUMP_19(19, 17, "Jump to 19"),
		JUMP_20(20, 18, "Jump to 20"),
		JUMP_21(21, 19, "Jump to 21"),
		JUMP_22(22, 20, "Jump to 22"),
		JUMP_23(23, 21, "Jump to 23"),
		JUMP_24(24, 22, "Jump to 24"),
		JUMP_25(25, 23, "Jump to 25"),
		JUMP_26(26, 24, "Jump to 26"),
		JUMP_27(27, 25, "Jump to 27"),
		JUMP_28(28, 26, "Jump to 28"),
		JUMP_29(29, 27, "Jump to 29"),
		JUMP_30(30, 28, "Jump to 30"),
		JUMP_31(31, 29, "Jump to 31"),
		JUMP_32(32, 30, "Jump to 32"),
		JUMP_33(33, 31, "Jump to 33"),
		JUMP_34(34, 32, "Jump to 34"),
		JUMP_35(35, 33, "Jump to 35"),
		JUMP_36(36, 34, "Jump to 36"),
		JUMP_37(37, 35, "Jump to 37"),
		JUMP_38(38, 36, "Jump to 38"),
		JUMP_39(39, 37, "Jump to 39"),
		JUMP_40(40, 38, "Jump to 40"),
		JUMP_41(41, 39, "Jump to 41"),
		JUMP_42(42, 40, "Jump to 42"),
		JUMP_43(43, 41, "Jump to 43"),
		JUMP_44(44, 42, "Jump to 44"),
		JUMP_45(45, 43, "Jump to 45"),
		JUMP_46(46, 44, "Jump to 46"),
		JUMP_47(47, 45, "Jump to 47"),
		JUMP_48(48, 46, "Jump to 48"),
		JUMP_49(49, 47, "Jump to 49"),
		JUMP_50(50, 48, "Jump to 50"),
		JUMP_51(51, 49, "Jump to 51"),
		JUMP_52(52, 50, "Jump to 52"),
		JUMP_53(53, 51, "Jump to 53"),
		JUMP_54(54, 52, "Jump to 54"),
		JUMP_55(55, 53, "Jump to 55"),
		JUMP_56(56, 54, "Jump to 56"),
		JUMP_57(57, 55, "Jump to 57"),
		JUMP_58(58, 56, "Jump to 58"),
		JUMP_59(59, 57, "Jump to 59"),
		JUMP_60(60, 58, "Jump to 60"),
		JUMP_61(61, 59, "Jump to 61"),
		JUMP_62(62, 60, "Jump to 62"),
		JUMP_63(63, 61, "Jump to 63"),
		JUMP_64(64, 62, "Jump to 64"),
		JUMP_65(65, 63, "Jump to 65"),
		JUMP_66(66, 64, "Jump to 66"),
		JUMP_67(67, 65, "Jump to 67"),
		JUMP_68(68, 66, "Jump to 68"),
		JUMP_69(69, 67, "Jump to 69"),
		JUMP_70(70, 68, "Jump to 70"),
		JUMP_71(71, 69, "Jump to 71"),
		JUMP_72(72, 70, "Jump to 72"),
		JUMP_73(73, 71, "Jump to 73"),
		JUMP_74(74, 72, "Jump to 74"),
		JUMP_75(75, 73, "Jump to 75"),
		JUMP_76(76, 74, "Jump to 76"),
		JUMP_77(77, 75, "Jump to 77"),
		JUMP_78(78, 76, "Jump to 78"),
		JUMP_79(79, 77, "Jump to 79"),
		JUMP_80(80, 78, "Jump to 80"),
		JUMP_81(81, 79, "Jump to 81"),
		JUMP_82(82, 80, "Jump to 82"),
		JUMP_83(83, 81, "Jump to 83"),
		JUMP_84(84, 82, "Jump to 84"),
		JUMP_85(85, 83, "Jump to 85"),
		JUMP_86(86, 84, "Jump to 86"),
		JUMP_87(87, 85, "Jump to 87"),
		JUMP_88(88, 86, "Jump to 88"),
		JUMP_89(89, 87, "Jump to 89"),
		JUMP_90(90, 88, "Jump to 90"),
		JUMP_91(91, 89, "Jump to 91"),
		JUMP_92(92, 90, "Jump to 92"),
		JUMP_93(93, 91, "Jump to 93"),
		JUMP_94(94, 92, "Jump to 94"),
		JUMP_95(95, 93, "Jump to 95"),
		JUMP_96(96, 94, "Jump to 96"),
		JUMP_97(97, 95, "Jump to 97"),
		JUMP_98(98, 96, "Jump to 98"),
		JUMP_99(99, 97, "Jump to 99");
		/**
		 * Array of all constants, built once when the class loads.
		 */
		public static final Action[] values = values();
		private final String label;
		/**
		 * Keeps declaration order, so HIDE, SHOW and NONE always come first, then the jumps
		 * allowedForRow accepts; for example, index 1 of 5 rules gives HIDE, SHOW, NONE, JUMP_3,
		 * JUMP_4.
		 */
		public static List<Action> actionsForRule(int currentRuleIndex, int rulesSize) {
			List<Action> result = new ArrayList<>();
			for (Action a : Action.values()) {
				if (a.allowedForRow(currentRuleIndex, rulesSize)) {
					result.add(a);
				}
			}
			return result;
		}
		
		private final Integer row;
		private final int minimalRow;
		Action(Integer row, int minimalRow, String label) {
			this.row = row;
			this.minimalRow = minimalRow;
			this.label = label;
		}
		/**
		 * 
		 * @param currentRuleIndex starts from zero (0)
		 */
		public final boolean allowedForRow(int currentRuleIndex, int rulesSize) {
			if (row == null){
				return true; // always allowed
			}
			// The target index must exist: with 6 rules the last usable jump is JUMP_5.
			if (row > (rulesSize - 1)) {
				return false; // not for such short list
			}
			// A jump must skip at least one rule: JUMP_5 (minimalRow 3) is offered only to rules 0
			// to 3, because from rule 4 it would only reach the next rule.
			if (currentRuleIndex > minimalRow){
				return false;
			}
			return true;
		}
		public final Integer getRow() {
			return row;
		}
		public final boolean isJump() {
			return row != null;
		}
		/**
		 * Lookup table indexed by row, filled on the first getJump call; slots 0 and 1 stay null
		 * because no jump targets them.
		 */
		private static Action[] jumps = null;
		public static Action getJump(int toJump) {
			if (jumps == null) {
				jumps = new Action[100];
				for (Action a: Action.values()) {
					if (a.row != null) {
						jumps[a.row] = a;
					}
				}
			}
			// Returns null for 0 and 1, which removeRules relies on to turn a shifted JUMP_2 into
			// NONE; an argument outside 0 to 99 throws ArrayIndexOutOfBoundsException.
			return jumps[toJump];
		}
		@Override
		public final String toString() {
			return this.label;
		}
	}
	
	/**
	 * requiresTarget and requiresValue are the flags Rule consults; for EQUALS and NOT_EQUALS,
	 * Rule.requiresValue decides from the target's type instead of from requiresValue.
	 */
	public static enum Condition {
		ALWAYS_TRUE(false, "always true.", false, false),
		IS_VISIBLE(false, "is visible.", true, false),
		IS_INVISIBLE(false, "is not visible.", true, false),
		EXISTS(false, "exists.", true, false),
		DOESNT_EXIST(false, "doesn't exist.", true, false),
		KNOWN_VALUE(false, "has known value.", true, false),
		UNKNOWN_VALUE(false, "has unknown value.", true, false),
		EQUALS(true, "is equal", true, true),
		NOT_EQUALS(true, "is not equal", true, true),
		IS_GREATER_OR_EQUAL(true, "is greater or equal", true, true),
		IS_GREATER(true, "is greater", true, true),
		IS_LESS_OR_EQUAL(true, "is less or equal", true, true),
		IS_LESS(true, "is less", true, true),
		APP_LANGUAGE(true, "app language", false, false),
		CONFIG_LANGUAGE(true, "config language", false, false);
		public final boolean comparable;
		private final String label;
		public final boolean requiresTarget;
		public final boolean requiresValue;
		public static final Condition[] values = values();
		@Override
		public final String toString() {
			return this.label;
		}
		Condition(boolean comparable, String label, boolean requiresTarget, boolean requiresValue) {
			this.comparable = comparable;
			this.label = label;
			this.requiresTarget = requiresTarget;
			this.requiresValue = requiresValue;
		}
	}

	/**
	 * Fields stay null until set, and the getters substitute the defaults below, so an unset rule
	 * reads as EQUALS with HIDE and no termination. Every setter notifies listeners, which is how
	 * the owning Rules learns of edits.
	 */
	public static class Rule extends ObservableBase implements Serializable {
		private Action visibilityAction;
		private static final Action visibilityActionDefault = Action.HIDE;
		private Condition visibilityCondition;
		private static final Condition visibilityConditionDefault = Condition.EQUALS;
		private String targetUid;
		private String targetValue;
		private Boolean terminateOnSuccess; // when rule triggered, don't continue to next rule
		private static final boolean terminateOnSuccessDefault = false;

		public Rule makeCopy() {
			// The deep clone is followed by initialize so the copy's observer state is set up
			// before it is used.
			Rule result = GlobalContext.cloner.deepClone(this);
			result.initialize(); // make sure that observers are initialized
			return result;
		}

		public Action getVisibilityAction() {
			if (this.visibilityAction == null) {
				return visibilityActionDefault;
			}
			return visibilityAction;
		}

		public void setVisibilityAction(Action visibilityAction) {
			this.visibilityAction = visibilityAction;
			// evaluateVisibility never checks termination after a jump, so the flag is cleared to
			// null, and getTerminateOnSuccess then reports the default false.
			if (visibilityAction.isJump()) {
				this.terminateOnSuccess = null;
			}
			notifyListeners();
		}

		public Condition getVisibilityCondition() {
			if (this.visibilityCondition == null) {
				return visibilityConditionDefault;
			}
			return visibilityCondition;
		}

		public void setVisibilityCondition(Condition visibilityCondition) {
			this.visibilityCondition = visibilityCondition;
			notifyListeners();
		}

		public String getTargetUid() {
			return targetUid;
		}

		public void setTargetUid(String targetUid) {
			this.targetUid = targetUid;
			notifyListeners();
		}

		public String getTargetValue() {
			// Empty and null both read as null, so callers need only the null check.
			if (this.targetValue == null || this.targetValue.isEmpty()) {
				return null;
			}
			return targetValue;
		}

		public void setTargetValue(String targetValue) {
			String previous = this.targetValue;
			// Normalizing before comparing keeps empty and null from counting as different, so
			// going from null to an empty string fires no notification.
			this.targetValue = targetValue == null || targetValue.isEmpty() ? null : targetValue;
			if (!ObjectUtils.equals(previous, this.targetValue)) {
				notifyListeners();
			}
		}

		public boolean getTerminateOnSuccess() {
			if (terminateOnSuccess == null) {
				return terminateOnSuccessDefault;
			}
			return terminateOnSuccess;
		}

		public void setTerminateOnSuccess(Boolean terminateOnSuccess) {
			this.terminateOnSuccess = terminateOnSuccess;
			// Checked after the assignment, so a rule that already jumps cannot be given a
			// termination flag.
			if (this.getVisibilityAction().isJump()) {
				this.terminateOnSuccess = null;
			}
			notifyListeners();
		}

		public boolean requiresTarget() {
			return getVisibilityCondition().requiresTarget;
		}

		public boolean requiresValue() {
			// Only EQUALS and NOT_EQUALS look at the target; every other condition uses its enum
			// flag.
			if (!Arrays.asList(Condition.EQUALS, Condition.NOT_EQUALS).contains(getVisibilityCondition())) {
				return getVisibilityCondition().requiresValue;
			}
			// Ids listed in ProjectConfig.ID_CONSTANTS need no value.
			if (ProjectConfig.ID_CONSTANTS.contains(getTargetUid())) {
				return false;
			}
			// Automatable analog targets and string targets report no required value; any other
			// target, including an id findInfo does not resolve, requires one.
			Info target = GlobalContext.config.findInfo(getTargetUid());
			if (target instanceof AnalogDeviceInfo) {
				if (((AnalogDeviceInfo) target).isAutomatable()) {
					return false;
				}
				return true;
			}
			if (target instanceof StringDeviceInfo || target instanceof MultiStringDeviceInfo) {
				return false;
			}
			return true;
		}

		/**
		 * A rule is valid when its required target id exists in the current config and any
		 * required value is present; with no config loaded, every rule that needs a target is
		 * invalid.
		 */
		public boolean isValid() {
			if (requiresTarget()) {
				if (GlobalContext.config == null || !GlobalContext.config.hasId(getTargetUid())) {
					return false;
				}
			}
			if (requiresValue() && getTargetValue() == null) {
				return false;
			}
			return true;
		}

		private String getObjectName(String targetUid) {
			// Gives one of three forms: a missing config or unknown id gives "(deleted object
			// id)", a known id with no Info gives the bare id, otherwise "name (id)".
			boolean deleted = GlobalContext.config == null || !GlobalContext.config.hasId(targetUid);
			Info target = deleted ? null : GlobalContext.config.findInfo(targetUid);
			if (target == null) {
				return deleted ? ("(deleted object " + targetUid + ")") : targetUid;
			}
			return target.getName() + " (" + targetUid + ")";
		}

		@Override
		public String toString() {
			String prefix;
			// For example, an IS_GREATER rule aimed at an item named Pump with id p1 and value 5
			// reads "Pump (p1) is greater 5".
			if (requiresTarget()) {
				prefix = ((GlobalContext.config == null || !GlobalContext.config.hasId(getTargetUid())) ? "(no target)" : getObjectName(getTargetUid())) + " ";
			} else {
				prefix = "";
			}
			String postfix;
			if (requiresValue()) {
				postfix = " " + (getTargetValue() == null ? "(no value)" : getTargetValue());
			} else {
				postfix = "";
			}
			return prefix + getVisibilityCondition() + postfix;
		}

	}

	/**
	 * Order matters: a rule's list index is what jump actions refer to. The listener relays every
	 * rule notification to the listeners of this list.
	 */
	public static class Rules extends ObservableBase implements Serializable {
		private static final long serialVersionUID = -3332224446517787424L;
		private Boolean defaultHidden;
		private static final boolean DEFAULT_HIDDEN_DEFAULT = false;
		private final List<Rule> rules = new ArrayList<Rule>();
		/**
		 * Transient, so it is null after deserialization; initialize recreates it.
		 */
		private transient ObservableBase.ChangeListener listener = (observable) -> {
			notifyListeners();
		};

		/**
		 * The deep clone is followed by initialize so the copy's listener is rebuilt and
		 * reattached to the copied rules.
		 */
		public Rules makeCopy() {
			Rules result = GlobalContext.cloner.deepClone(this);
			result.initialize(); // make sure that observers are initialized
			return result;
		}

		@Override
		public void initialize() {
			super.initialize();
			// Reattaches the relay listener to every rule, which a deep copy or a deserialized
			// instance needs before rule edits reach this list's listeners.
			if (this.listener == null) {
				this.listener = (observable) -> {
					this.notifyListeners();
				};
			}
			for (Rule r : this.rules) {
				r.initialize();
				r.addListener(this.listener);
			}
		}

		public List<Rule> getRules() {
			// Callers get a read-only view; changes go through addRule, removeRules and reorder so
			// listeners stay attached and jump targets stay consistent.
			return Collections.unmodifiableList(rules);
		}

		public void addRule(Rule rule) {
			rule.addListener(this.listener);
			rules.add(rule);
			notifyListeners();
		}

		public void removeRules(int[] rows) {
			// Rows are handled from the last entry back, so when rows is sorted ascending, each
			// removal leaves the lower indices still to be removed where they were. Rows past the
			// end are ignored.
			if (rows == null || rows.length == 0) {
				return;
			}
			for (int k = (rows.length - 1); k >= 0; k--) {
				int r = rows[k];
				if (rules.size() > r) {
					// All other rules are rewired. A jump to the removed rule becomes NONE, and
					// a jump past it moves down by one: removing index 3 turns JUMP_5 into JUMP_4.
					for (int i = 0; i < rules.size(); i++) {
						if (i == r) {
							continue;
						}
						// Rewiring goes through setVisibilityAction, so each changed rule also
						// fires its own notification.
						Action act = rules.get(i).getVisibilityAction();
						if (act.isJump()) {
							if (act.getRow() == r) {
								rules.get(i).setVisibilityAction(Action.NONE);
							} else if (act.getRow() > r) {
								Action jump = Action.getJump(act.getRow() - 1);
								rules.get(i).setVisibilityAction(jump != null ? jump : Action.NONE);
							}
						}
					}
					// The listener is detached first so the removed rule no longer notifies this
					// list.
					rules.get(r).removeListener(listener);
					rules.remove(r);
				}
			}
			notifyListeners();
		}

		/**
		 * Example: moving from 1 to 4 in five rules removes index 1, which shifts the old index 4
		 * down to 3, so the rule is inserted at 3 and ends just before the rule that was at 4.
		 */
		public void reorder(int from, int to) {
			Rule r = rules.get(from);
			rules.remove(from);
			rules.add(from < to ? (to - 1) : to, r); // take into account that the 'from' has already been removed.
			// check if not of valid action:
			if (r.getVisibilityAction().isJump()) {
				int index = rules.indexOf(r);
				// A jump becomes NONE when the rule's new index is past its minimalRow, the same
				// test allowedForRow uses. The field is written directly, so terminateOnSuccess is
				// left unchanged and only the notification below fires.
				if (index > r.getVisibilityAction().minimalRow) {
					r.visibilityAction = Action.NONE;
				}
			}
			notifyListeners();
		}

		/**
		 * An unset flag means visible by default.
		 */
		public boolean getDefaultHidden() {
			if (defaultHidden == null) {
				return DEFAULT_HIDDEN_DEFAULT;
			}
			return defaultHidden;
		}

		public void setDefaultHidden(Boolean defaultHidden) {
			this.defaultHidden = defaultHidden;
			notifyListeners();
		}

	}

	/**
	 * Returns whether the item is visible. Each rule whose condition holds applies its action:
	 * SHOW and HIDE overwrite the result, so the last match wins unless a rule with
	 * terminateOnSuccess stops the walk; a jump resumes at its target rule.
	 */
	public static <T extends TopologyItem> boolean evaluateVisibility(String id, Rules rules, Map<String, T> items) {
		boolean result = !rules.getDefaultHidden();
		// A null map behaves as empty, so every rule that needs a target is skipped.
		if (items == null) {
			items = Collections.emptyMap();
		}
		List<Rule> rulesList = rules.getRules();
		for (int i = 0; i < rulesList.size(); i++) {
			Rule r = rulesList.get(i);
			// Rules that are incomplete, or whose target is absent from items, are skipped rather
			// than treated as false.
			if (r == null || (r.requiresTarget() && (r.getTargetUid() == null || !items.containsKey(r.getTargetUid()))) || (r.requiresValue() && r.getTargetValue() == null)) {
				continue;
			}
			// doJump is true when the condition holds, whatever kind of action the rule has.
			boolean doJump = false;
			switch (r.getVisibilityCondition()) {
				case ALWAYS_TRUE:
					doJump = true;
					break;

				case IS_VISIBLE:
					doJump = items.get(r.getTargetUid()).hasState() && items.get(r.getTargetUid()).isVisibleSafely() && items.get(r.getTargetUid()).isShown();
					break;

				case IS_INVISIBLE:
					// Exact negation of IS_VISIBLE, so an item with no state counts as invisible.
					doJump = !items.get(r.getTargetUid()).hasState() || !items.get(r.getTargetUid()).isVisibleSafely() || !items.get(r.getTargetUid()).isShown();
					break;

				case EXISTS:
					doJump = items.get(r.getTargetUid()).hasState();
					break;
				case DOESNT_EXIST:
					doJump = !items.get(r.getTargetUid()).hasState();
					break;
				case KNOWN_VALUE:
					// Only Device targets can have a known or unknown value; any other item fails
					// both conditions.
					doJump = (items.get(r.getTargetUid()) instanceof Device && ((Device) items.get(r.getTargetUid())).getState().isKnown());
					break;
				case UNKNOWN_VALUE:
					doJump = (items.get(r.getTargetUid()) instanceof Device && !((Device) items.get(r.getTargetUid())).getState().isKnown());
					break;
				case EQUALS:
					// An item implementing either interface can match. An item implementing
					// neither fails both EQUALS and NOT_EQUALS.
					doJump = ((items.get(r.getTargetUid()) instanceof StringSetter) && ((StringSetter) items.get(r.getTargetUid())).isEqualTo(r.getTargetValue())) || ((items.get(r.getTargetUid()) instanceof StringComparator) && ((StringComparator) items.get(r.getTargetUid())).isEqualTo(r.getTargetValue()));
					break;
				case NOT_EQUALS:
					doJump = ((items.get(r.getTargetUid()) instanceof StringSetter) && !((StringSetter) items.get(r.getTargetUid())).isEqualTo(r.getTargetValue())) || ((items.get(r.getTargetUid()) instanceof StringComparator) && !((StringComparator) items.get(r.getTargetUid())).isEqualTo(r.getTargetValue()));
					break;
				case IS_GREATER_OR_EQUAL:
					// The ordering conditions need a StringComparator target and are false for any
					// other item.
					doJump = (items.get(r.getTargetUid()) instanceof StringComparator) && ((StringComparator) items.get(r.getTargetUid())).isGreaterOrEqual(r.getTargetValue());
					break;
				case IS_GREATER:
					doJump = (items.get(r.getTargetUid()) instanceof StringComparator) && ((StringComparator) items.get(r.getTargetUid())).isGreaterThan(r.getTargetValue());
					break;
				case IS_LESS_OR_EQUAL:
					doJump = (items.get(r.getTargetUid()) instanceof StringComparator) && ((StringComparator) items.get(r.getTargetUid())).isLessOrEqual(r.getTargetValue());
					break;
				case IS_LESS:
					doJump = (items.get(r.getTargetUid()) instanceof StringComparator) && ((StringComparator) items.get(r.getTargetUid())).isLessThan(r.getTargetValue());
					break;
				case APP_LANGUAGE:
					// Compared with == against what Language.fromCode returns for the target
					// value.
					doJump = GlobalContext.logger == Language.fromCode(r.getTargetValue());
					break;
				case CONFIG_LANGUAGE:
					doJump = GlobalContext.fallbackLogger == Language.fromCode(r.getTargetValue());
					break;
			}
			if (doJump) {
				if (r.getVisibilityAction() == Action.SHOW) {
					result = true;
				} else if (r.getVisibilityAction() == Action.HIDE) {
					result = false;
				} else if (r.getVisibilityAction().isJump()) {
					i = r.getVisibilityAction().getRow() - 1; // substract 1 from rule, to compensate for the i++ in the for loop
					// one should always increase i (the current rule number), so substract 1
					continue;
				}
				// Reached only for SHOW, HIDE and NONE; NONE with termination stops evaluation
				// without changing the result.
				if (r.getTerminateOnSuccess()) {
					break; // no jump, we're done
				}
			}
		}
		return result;
	}

}
