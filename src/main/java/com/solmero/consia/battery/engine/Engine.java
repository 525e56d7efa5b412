/*
 * Base for engines that call the Consia query API and read settings from a property store. When
 * the LOG_API property is true it buffers a record of each reported API call in memory. Typed
 * property reads turn any store failure into an EngineException. It also holds a refresh-state
 * entity whose user-control flags takeBackControl clears, and checks a subclass-defined control
 * deadline against the current time from TimeUtil.
 */
package com.solmero.consia.battery.engine;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.solmero.consia.battery.app.data.entities.BEConsiaApiLogEntity;
import com.solmero.consia.battery.app.data.entities.GlobalRefreshStateEntity;
import com.solmero.consia.battery.util.TimeUtil;
import com.solmero.consia.client.queryapi.ConsiaAPI;
import com.solmero.consia.data.PropertyInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class Engine {
    protected static final Logger logger = LoggerFactory.getLogger();

    protected final ConsiaAPI predictManager;
    protected final PropertyInterface props;
    /**
     * Not assigned in this class; takeBackControl dereferences it, so a subclass has to set it
     * before calling that.
     */
    protected GlobalRefreshStateEntity globalRefreshState;
    /**
     * Set by takeBackControl; nothing in this class clears it again.
     */
    protected boolean takenBackControl = false;
    private final boolean apiLoggingEnabled;
    /**
     * API call records in call order; this class only appends to it.
     */
    protected final List<BEConsiaApiLogEntity> BEConsiaApiLogs;

    public Engine(ConsiaAPI predictManagerClient, PropertyInterface props) {
        this.predictManager = predictManagerClient;
        this.props = props;
        // Runs after props is assigned because it reads through props; the value is fixed for the
        // life of this instance.
        this.apiLoggingEnabled = getApiLoggingEnabled();
        this.BEConsiaApiLogs = new ArrayList<BEConsiaApiLogEntity>();
    }

    /**
     * The grid reference comes through a Supplier so its value is only computed when logging is
     * on; success is stored as the text yes or no.
     */
    protected void addApiLog(String apiCalled, String param1, String param2, String response1, boolean success, Supplier<Long> gridRefSupplier) {
        if (apiLoggingEnabled) {
            BEConsiaApiLogEntity apiLog = new BEConsiaApiLogEntity();
            apiLog.setApiCalled (apiCalled);
            apiLog.setParam1(param1);
            apiLog.setParam2(param2);
            apiLog.setResponse1(response1);
            apiLog.setCallDate(getTimeNow());
            apiLog.setSuccess(success ? "yes" : "no");
            apiLog.setGridRef(gridRefSupplier.get().longValue());

            BEConsiaApiLogs.add(apiLog);
        }
    }

    protected void addApiLog(String apiCalled, String param1, String param2, String response1, boolean success, long gridRef) {
        // Wraps an already-known grid reference in a constant supplier.
        addApiLog(apiCalled, param1, param2, response1, success, Suppliers.ofInstance(gridRef));
    }

    protected long getTimeNow() {
        return TimeUtil.getTimeNow();
    }

    protected int getTimeZone() {
        // Offset of the default Calendar's time zone from UTC, as computed by DateUtil.
        return DateUtil.offsetFromUTC(Calendar.getInstance());
    }

    /**
     * Any exception from the store, including a missing or unparsable value, becomes an
     * EngineException naming the key and type.
     */
    protected long getLongProperty(String key) throws EngineException {
        try {
            return props.getLongValue(key);
        } catch (Exception e) {
            throw new EngineException("Property '" + key + "' of type Long "
                    + "could not be found or parsed.");
        }
    }

    protected boolean getBooleanProperty(String key) throws EngineException {
        try {
            return props.getBooleanValue(key);
        } catch (Exception e) {
            throw new EngineException("Property '" + key + "' of type Boolean "
                    + "could not be found.");
        }
    }

    protected abstract long userControlUntilDate();

    protected abstract boolean userInControl();

    /**
     * Clears user control, zeroes the since-date and clears the until-move flag on the refresh
     * state, then records that control was taken back.
     */
    protected void takeBackControl() {
        globalRefreshState.setUserControl(false);
        globalRefreshState.setUserControlSinceDate(0);
        globalRefreshState.setUserControlSinceDate(0);
        globalRefreshState.setUserControlUntilMove(false);
        takenBackControl = true;
    }

    protected boolean isTimeLimitExceeded() {
        // A deadline of 0 or less means no limit; for example, deadline 1000 and now 1500 gives
        // true, and deadline 0 gives false. The two calls assume the subclass returns the same
        // value both times.
        return userControlUntilDate() > 0 && userControlUntilDate() < getTimeNow();
    }

    /**
     * A missing or unreadable LOG_API leaves API logging off; the stack trace goes to standard
     * error.
     */
    private boolean getApiLoggingEnabled() {
        boolean apiLoggingEnabled = false;
        try {
            apiLoggingEnabled = getBooleanProperty("LOG_API");
        } catch (EngineException e) {
            e.printStackTrace();
        }
        return apiLoggingEnabled;
    }
    
}
