package com.solmero.consia.client.queryapi;

/**
 * App response
 */
public class AppResult {
	
	/**
	 * The package name of the app
	 */
	protected String packageName;
	
	/**
	 * Whether the app will be used
	 */
	protected boolean use;
	
	/**
	 * The probability of using this app
	 */
	protected double probabilityOfUse;

	/**
	 * Neither value is checked. use is stored apart from probabilityOfUse, so the two need not
	 * agree.
	 */
	public AppResult(String packageName, boolean use, double probabilityOfUse) {
		super();
		this.packageName = packageName;
		this.use = use;
		this.probabilityOfUse = probabilityOfUse;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean getUse() {
		return use;
	}

	public void setUse(boolean use) {
		this.use = use;
	}

	public double getProbabilityOfUse() {
		return probabilityOfUse;
	}

	public void setProbabilityOfUse(double probabilityOfUse) {
		this.probabilityOfUse = probabilityOfUse;
	}

	@Override
	public String toString() {
		return "AppResult [packageName=" + packageName + ", use=" + use
				+ ", probabilityOfUse=" + probabilityOfUse + "]";
	}

}
