/*
 * Represents an installed app together with the sync providers attached to it. Each provider is an
 * account name, account type and authority triple, plus a sync flag and two timestamps. The
 * provider list is created once per app and guarded by a synchronized wrapper, and callers change
 * it in place through getProviders. The RBD factories create an app with one provider whose three
 * key fields all equal RBD_FLAG, which isRBD then recognises. Apps are equal by package name
 * alone. Providers are compared by package when the argument is RBD and by the triple otherwise.
 */
package com.solmero.consia.battery.app.sync;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SyncableApp represents an android application and its associated providers.
 */
public class SyncableApp {
	/**
	 * This marker is written into the account name, account type and authority of an RBD provider,
	 * and isRBD requires all three to match it.
	 */
	public static final String RBD_FLAG = "RBD";

	/**
	 * The wrapper makes single calls such as add thread safe, but iterating over it still requires
	 * callers to synchronize on the list.
	 */
	private final List<Provider> providers = Collections.synchronizedList(new ArrayList<Provider>());
	private String label;
	private Drawable icon;
	/**
	 * This is the only field used by equals and hashCode, and both throw if it is null.
	 */
	private String packageName;

	/**
	 * Construct a SyncableApp.
	 *
	 * @param packageName The package identifier
	 */
	public SyncableApp(final String packageName) {
		this.packageName = packageName;
	}


	/**
	 * Construct a SyncableApp.
	 *
	 * @param packageName The package identifier
	 *
	 * @param label The app label
	 */
	public SyncableApp(final String packageName, final String label) {
		this.packageName = packageName;
		this.label = label;
	}

	/**
	 * Construct a SyncableApp.
	 *
	 * @param packageName The package identifier
	 * @param label The app label
	 * @param icon The app icon
	 */
	public SyncableApp(final String packageName, final String label, final Drawable icon) {
		this.packageName = packageName;
		this.label = label;
		this.icon = icon;
	}

	/**
	 * Produces an app with exactly one provider that carries the given enabled flag and -1 for
	 * both times, matching the field defaults.
	 */
	public static SyncableApp RBD(final String packageName, final String label, final Drawable icon,
	                              boolean enabled) {
		SyncableApp rbd = new SyncableApp(packageName, label, icon);
		rbd.getProviders().add(new Provider(RBD_FLAG, RBD_FLAG, RBD_FLAG, packageName, label, icon, enabled,
				-1, -1));
		return rbd;
	}

	/**
	 * Same as the other overload, but with an empty label and a null icon on both the app and the
	 * provider.
	 */
	public static SyncableApp RBD(final String packageName, boolean enabled) {
		SyncableApp rbd = new SyncableApp(packageName, "", null);
		rbd.getProviders().add(new  Provider(RBD_FLAG, RBD_FLAG, RBD_FLAG, packageName, "", null, enabled,
				-1, -1));
		return rbd;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Because of the exact class check, an instance of a subclass never equals a SyncableApp.
		if (o == null || getClass() != o.getClass()) return false;

		SyncableApp that = (SyncableApp) o;

		// Providers, label and icon are ignored, so two apps for one package are equal even when
		// their provider lists differ.
		return packageName.equals(that.packageName);

	}

	@Override
	public int hashCode() {
		return packageName.hashCode();
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public void setIcon(final Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Returns the live list rather than a copy, so adding to it changes this app directly.
	 */
	public List<Provider> getProviders() {
		return providers;
	}

	public String getLabel() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SyncableApp");
		sb.append("{providers=").append(providers);
		sb.append(", label='").append(label).append('\'');
		sb.append(", icon=").append(icon);
		sb.append(", packageName='").append(packageName).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public static final class Provider {

		private String accountName;
		private String accountType;
		private String authority;
		private String packageName;
		private final String label;
		private final Drawable icon;
		private boolean syncEnabled;
		/**
		 * Both constructors overwrite these -1 initial values with their arguments.
		 */
		private long lastSyncTime = -1;
		private long lastManageTime = -1;


		/**
		 * No argument is checked for null, even though equals and hashCode dereference the key
		 * fields.
		 */
		public Provider(final String accountName, final String accountType, final String authority,
		                final String packageName, final String label, final Drawable icon,
		                boolean syncEnabled, long lastSync, long lastManage) {
			this.accountName = accountName;
			this.accountType = accountType;
			this.authority = authority;
			this.packageName = packageName;
			this.label = label;
			this.icon = icon;
			this.syncEnabled = syncEnabled;
			this.lastSyncTime = lastSync;
			this.lastManageTime = lastManage;
		}

		public Provider(final String accountName, final String accountType, final String authority,
		                final String packageName, boolean syncEnabled, long lastSync, long lastManage) {
			// Leaves the label and icon null.
			this(accountName, accountType, authority, packageName, null, null, syncEnabled,
					 lastSync, lastManage);
		}

		public String getAccountName() {
			return accountName;
		}

		public String getAccountType() {
			return accountType;
		}

		public String getAuthority() {
			return authority;
		}

		public boolean isSyncEnabled() {
			return syncEnabled;
		}

		public long getLastSyncTime() {
			return lastSyncTime;
		}

		public void setLastManageTime(long lastManage) {
			lastManageTime = lastManage;
		}

		public long getLastManageTime() {
			return lastManageTime;
		}

		public void setSyncEnabled(boolean sync) {
			syncEnabled = sync;
		}

		public boolean isRBD() {
			// Calling equals on the constant keeps this null safe: a null field simply makes the
			// result false.
			return RBD_FLAG.equals(getAccountName()) && RBD_FLAG.equals(getAccountType()) &&
			       RBD_FLAG.equals(getAuthority());
		}

		public String getPackage() {
			return packageName;
		}

		public String getLabel() {
			return label;
		}

		public Drawable getIcon() {
			return icon;
		}

		/**
		 * The branch depends on the argument. Take two RBD providers for packages a.b and a.c:
		 * they are not equal, even though all three key fields hold RBD_FLAG.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Provider provider = (Provider) o;

			if (provider.isRBD()){
				if (!isRBD() || !packageName.equals(provider.packageName)){
					return false;
				}
			} else {
				if (!authority.equals(provider.authority)){
					return false;
				}
				if (!accountName.equals(provider.accountName)){
					return false;
				}
				if (!accountType.equals(provider.accountType)){
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Every RBD provider hashes to the same value, because all three fields it uses equal
			// RBD_FLAG.
			int result = accountName.hashCode();
			result = 31 * result + accountType.hashCode();
			result = 31 * result + authority.hashCode();
			return result;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Provider");
			sb.append("{accountName='").append(accountName).append('\'');
			sb.append(", accountType='").append(accountType).append('\'');
			sb.append(", authority='").append(authority).append('\'');
			sb.append(", packageName='").append(packageName).append('\'');
			sb.append(", label='").append(label).append('\'');
			sb.append(", icon=").append(icon);
			sb.append(", syncEnabled=").append(syncEnabled);
			sb.append(", lastSyncTime=").append(lastSyncTime);
			sb.append(", lastManageTime=").append(lastManageTime);
			sb.append('}');
			return sb.toString();
		}
	}
}
