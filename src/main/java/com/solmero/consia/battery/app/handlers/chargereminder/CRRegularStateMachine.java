/*
 * Decides whether a regular charge reminder should be scheduled by running a fixed chain of
 * checks, one per enum constant; each asks a CRConditionFacade one question and returns the next
 * state. execute starts at START, records each visited state and stops at EXIT, which is not
 * recorded. A pass ends in one of three ways: REGULAR_CR_SCHEDULE last when every check passes;
 * REGULAR_END last when a reminder-policy check fails; or the failing check itself last when the
 * device is charging, LPM is active or a reminder is already pending. Because the checks are
 * ordered, each facade method is called only when every earlier check passed.
 */
package com.solmero.consia.battery.app.handlers.chargereminder;

import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * State machine for state conditions for Regular CR
 *
 * State machine is fairly simple, state transition:
 *  - START
 *      - CHARGING_CURRENTLY
 *      - LPM_ACTIVE
 *      - REGULAR_CR_SENT_RECENTLY
 *      - REGULAR_CR_ENABLED
 *      - REGULAR_CR_CHARGED_RECENTLY
 *      - REGULAR_CR_CHARGE_LEVEL_THRESHOLD
 *      - REGULAR_CR_PENDING
 *      - REGULAR_CR_LAST_PERIOD_FINISHED
 *      - REGULAR_CR_PREDICT
 *      - REGULAR_CR_PREDICT_RECENT_START
 *      - REGULAR_CR_SCHEDULE
 *      - REGULAR_END
 *      - EXIT
 */
public class CRRegularStateMachine {

    /**
     * Charge reminder states
     */
    public enum CRRegularState implements Condition {
        START {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", START.name());

                // Nothing for START to evaluate, just transition to the next state
                return CHARGING_CURRENTLY;
            }
        },
        CHARGING_CURRENTLY {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", CHARGING_CURRENTLY.name());

                // Charging ends the pass at once without REGULAR_END, giving the list [START,
                // CHARGING_CURRENTLY].
                if (cond.isChargingCurrently()) {
                    return EXIT;
                }
                return LPM_ACTIVE;
            }
        },
        LPM_ACTIVE {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", LPM_ACTIVE.name());

                // An active LPM also exits directly, leaving the list [START, CHARGING_CURRENTLY,
                // LPM_ACTIVE].
                if (cond.isLPMActive()) {
                    return EXIT;
                }
                return REGULAR_CR_SENT_RECENTLY;
            }
        },
        REGULAR_CR_SENT_RECENTLY {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", REGULAR_CR_SENT_RECENTLY.name());

                // The facade compares the last regular reminder against the period stored under
                // this key. If that period has not yet passed, the pass goes to REGULAR_END.
                if (cond.isPastLastSentRegularCRPeriod("CR_REGULAR_NOTIFICATION_PERIOD")) {
                    return REGULAR_CR_ENABLED;
                }
                return REGULAR_END;
            }
        },
        REGULAR_CR_ENABLED {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", REGULAR_CR_ENABLED.name());

                if (cond.isRegularCREnabled()) {
                    return REGULAR_CR_CHARGED_RECENTLY;
                }
                return REGULAR_END;
            }
        },
        REGULAR_CR_CHARGED_RECENTLY {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", REGULAR_CR_CHARGED_RECENTLY.name());

                // This check is inverted: a charge within the configured duration ends the pass,
                // giving [START, CHARGING_CURRENTLY, LPM_ACTIVE, REGULAR_CR_SENT_RECENTLY,
                // REGULAR_CR_ENABLED, REGULAR_CR_CHARGED_RECENTLY, REGULAR_END].
                if (cond.isChargedRecently("CR_REGULAR_RECENT_CHARGED_DURATION")) {
                    return REGULAR_END;
                }
                return REGULAR_CR_CHARGE_LEVEL_THRESHOLD;
            }
        },
        REGULAR_CR_CHARGE_LEVEL_THRESHOLD {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", REGULAR_CR_CHARGE_LEVEL_THRESHOLD.name());

                if (cond.isChargeLevelBelowThreshold("CR_REGULAR_CHARGE_LEVEL_THRESHOLD")) {
                    return REGULAR_CR_PENDING;
                }
                return REGULAR_END;
            }
        },
        REGULAR_CR_PENDING {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", REGULAR_CR_PENDING.name());

                // A reminder that is already queued exits directly rather than through
                // REGULAR_END, so the last recorded state stays REGULAR_CR_PENDING.
                if (cond.isRegularCRPending()) {
                    return EXIT;
                }
                return REGULAR_CR_LAST_PERIOD_FINISHED;
            }
        },
        REGULAR_CR_LAST_PERIOD_FINISHED {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", REGULAR_CR_LAST_PERIOD_FINISHED.name());

                // This check runs only when nothing is pending. A false answer ends the pass via
                // REGULAR_END before any prediction is made.
                if (cond.hasLastRegularCRPeriodFinished()) {
                    return REGULAR_CR_PREDICT;
                }
                return REGULAR_END;
            }
        },
        REGULAR_CR_PREDICT {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", REGULAR_CR_PREDICT.name());

                // The prediction and the recent-start check are reached only after every earlier
                // condition passed, so the facade's prediction work is skipped whenever an earlier
                // check stops the pass.
                if (cond.predictRegularCRDue()) {
                    return REGULAR_CR_PREDICT_RECENT_START;
                }
                return REGULAR_END;
            }
        },
        REGULAR_CR_PREDICT_RECENT_START {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRRegularStateMachine.processCondition:%s", REGULAR_CR_PREDICT_RECENT_START.name());

                // Both prediction answers must be true to reach REGULAR_CR_SCHEDULE. A due charge
                // whose predicted start is not near yields REGULAR_END.
                if (cond.isPredictRegularCRRecentStart()) {
                    return REGULAR_CR_SCHEDULE;
                }
                return REGULAR_END;
            }
        },
        /**
         * This state only marks success; nothing is scheduled here, and the state appears as the
         * last list entry.
         */
        REGULAR_CR_SCHEDULE {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                return EXIT;
            }
        },
        /**
         * Shared end state for failed policy checks. Unlike EXIT it is recorded, so CRDebug.logRCR
         * logs the failing check followed by REGULAR_END as the final transition.
         */
        REGULAR_END {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                return EXIT;
            }
        },
        /**
         * execute never evaluates EXIT, because the loop stops before calling processCondition on
         * it.
         */
        EXIT {
            @Override
            public CRRegularState processCondition(CRConditionFacade cond) {
                // NOOP
                return null;
            }
        },
    }

    /**
     * Executes the Regular CR state machine.  State machine keeps track of
     * the current state being evaluated, and moves to the next state until
     * the EXIT state is reached.
     *
     * @return the states processed, in order
     */
    public static List<CRRegularState> execute(CRConditionFacade cond) {
        // The list always starts with START and holds from 2 entries when charging up to 12 when
        // the full chain ends in REGULAR_CR_SCHEDULE.
        List<CRRegularState> statesProcessed = new ArrayList<CRRegularState>();

        CRRegularState curState = CRRegularState.START;

        LoggerFactory.getLogger().d("CRRegularStateMachine.execute:", curState.name());
        // Each state is added before it is evaluated, so every decision point reached appears in
        // the list.
        while (curState != CRRegularState.EXIT) {
            statesProcessed.add(curState);
            curState = curState.processCondition(cond);
        }

        LoggerFactory.getLogger().d("CRRegularStateMachine.execute: statesProcessed:%s", statesProcessed);
        return statesProcessed;
    }

    /**
     * Declares the single step each constant implements. execute needs every step except EXIT's to
     * return a non-null next state.
     */
    private interface Condition {
        CRRegularState processCondition(CRConditionFacade cond);
    }
}
