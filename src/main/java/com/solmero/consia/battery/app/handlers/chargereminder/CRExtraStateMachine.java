/*
 * Decides whether an extra charge reminder is due by walking a fixed chain of checks against a
 * CRConditionFacade; each enum constant asks the facade one question and names the next state.
 * execute starts at START, records every state it visits, and stops when a state returns EXIT,
 * which is never recorded. A pass that clears every check ends with EXTRA_CR_SEND as its last
 * recorded state. A failed check goes straight to EXIT, leaving that check last. Checks run in a
 * fixed order, so later facade calls, including the prediction, happen only when every earlier
 * check passed.
 */
package com.solmero.consia.battery.app.handlers.chargereminder;

import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * State machine for state conditions for Extra CR.
 *
 * State machine is fairly simple, state transition:
 *       START
 *         |
 *         V
 *  REGULAR_CR_SENT_RECENTLY
 *         |
 *         V
 *   EXTRA_CR_ENABLED
 *         |
 *         V
 * EXTRA_CR_CHARGED_RECENTLY
 *         |
 *         V
 * EXTRA_CR_FIRED_SINCE_CHARGE_DISCONNECT
 *         |
 *         V
 *  EXTRA_CR_CHARGE_LEVEL_THRESHOLD
 *         |
 *         V
 *      EXTRA_CR_PREDICT
 *         |
 *         V
 *      EXTRA_CR_SEND
 *
 * Any state whose condition fails goes to EXIT.
 */
public class CRExtraStateMachine {

    /**
     * CR Extra states
     */
    public enum CRExtraState implements Condition {

        START {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRExtraStateMachine.processCondition:%s", START.name());

                // Nothing for START to evaluate, just transition to the next state
                return REGULAR_CR_SENT_RECENTLY;
            }
        },
        /**
         * Calls the same facade method as the regular machine but passes the extra notification
         * period key, so the period that must have passed since the last regular reminder is
         * looked up under that key.
         */
        REGULAR_CR_SENT_RECENTLY {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRExtraStateMachine.processCondition:%s", REGULAR_CR_SENT_RECENTLY.name());

                if (cond.isPastLastSentRegularCRPeriod("CR_EXTRA_NOTIFICATION_PERIOD")) {
                    return EXTRA_CR_ENABLED;
                }
                return EXIT;
            }
        },
        EXTRA_CR_ENABLED {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRExtraStateMachine.processCondition:%s", EXTRA_CR_ENABLED.name());

                if (cond.isExtraCREnabled()) {
                    return EXTRA_CR_CHARGED_RECENTLY;
                }
                return EXIT;
            }
        },
        EXTRA_CR_CHARGED_RECENTLY {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRExtraStateMachine.processCondition:%s", EXTRA_CR_CHARGED_RECENTLY.name());

                // Polarity is inverted here and in the next state: a true answer from the facade
                // ends the pass.
                if (cond.isChargedRecently("CR_EXTRA_RECENT_CHARGED_DURATION")) {
                    return EXIT;
                }
                return EXTRA_CR_FIRED_SINCE_CHARGE_DISCONNECT;
            }
        },
        EXTRA_CR_FIRED_SINCE_CHARGE_DISCONNECT {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRExtraStateMachine.processCondition:%s", EXTRA_CR_FIRED_SINCE_CHARGE_DISCONNECT.name());

                // The facade decides whether an extra reminder has already fired since the charger
                // was last disconnected; if it has, the pass stops here.
                if (cond.hasExtraCRFiredSinceChargeDisconnect()) {
                    return EXIT;
                }
                return EXTRA_CR_CHARGE_LEVEL_THRESHOLD;
            }
        },
        EXTRA_CR_CHARGE_LEVEL_THRESHOLD {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRExtraStateMachine.processCondition:%s", EXTRA_CR_CHARGE_LEVEL_THRESHOLD.name());

                if (cond.isChargeLevelBelowThreshold("CR_EXTRA_CHARGE_LEVEL_THRESHOLD")) {
                    return EXTRA_CR_PREDICT;
                }
                return EXIT;
            }
        },
        EXTRA_CR_PREDICT {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRExtraStateMachine.processCondition:%s", EXTRA_CR_PREDICT.name());

                // This is the last check and is reached only when the charge level is below
                // threshold, extra CR is enabled and there has been no recent charge.
                if (cond.predictExtraCRDue()) {
                    return EXTRA_CR_SEND;
                }
                return EXIT;
            }
        },
        EXTRA_CR_SEND {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                LoggerFactory.getLogger().v("CRExtraStateMachine.processCondition:%s", EXTRA_CR_SEND.name());

                // Nothing is sent here. The state only marks the outcome, which appears as the
                // last entry of the list execute returns.
                return EXIT;
            }
        },
        /**
         * execute never invokes EXIT's processCondition, because the loop tests for EXIT before
         * calling processCondition.
         */
        EXIT {
            @Override
            public CRExtraState processCondition(CRConditionFacade cond) {
                // NOOP
                return null;
            }
        },
    }

    /**
     * Executes the Extra CR state machine.  States are transitioned until the
     * EXIT state is reached; every state visited before EXIT is recorded.
     *
     * @return the states processed, in order
     */
    public static List<CRExtraState> execute(CRConditionFacade cond) {
        // The list always begins with START and holds 2 to 8 entries: [START,
        // REGULAR_CR_SENT_RECENTLY] when the period check fails, up to the full chain ending in
        // EXTRA_CR_SEND.
        List<CRExtraState> statesProcessed = new ArrayList<CRExtraState>();

        CRExtraState curState = CRExtraState.START;

        LoggerFactory.getLogger().d("CRExtraStateMachine.execute:", curState.name());
        // Each state is recorded before it is evaluated, so when a pass stops early the failing
        // check is the last entry.
        while (curState != CRExtraState.EXIT) {
            statesProcessed.add(curState);
            curState = curState.processCondition(cond);
        }

        LoggerFactory.getLogger().d("CRExtraStateMachine.execute: statesProcessed:%s", statesProcessed);
        return statesProcessed;
    }

    /**
     * Gives every constant the single step execute drives. Each step returns the next state for
     * the given facade.
     */
    private interface Condition {
        CRExtraState processCondition(CRConditionFacade cond);
    }
}
