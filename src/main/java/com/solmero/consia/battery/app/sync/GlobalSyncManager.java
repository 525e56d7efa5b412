package com.solmero.consia.battery.app.sync;

/**
 * The Boolean getters are unboxed by callers in AppSyncManagerImpl, so a null return throws
 * NullPointerException there.
 */
public interface GlobalSyncManager {
	
	/**
	 * restrict/unrestrict background data
	 */
	public void restrictAllBackgroundData(boolean restrictEnable);
	
	/**
	 * restrict/unrestrict global auto-sync
	 */
	public void restrictGlobalAS(boolean restrictEnable);

	/**
	 * Returns whether global auto-sync is enabled
	 */
	public Boolean isASGlobalEnabled();
	
	/**
	 * Returns whether global RBD is enabled
	 */
	public Boolean isRestrictAllBackgroundData();

}
