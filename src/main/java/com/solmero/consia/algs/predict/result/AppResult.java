package com.solmero.consia.algs.predict.result;

public class AppResult {
	String application;
	double probability=0;
	boolean result=false;

	public AppResult() {
	}

	public AppResult(String application, double probability, boolean result) {
		this.application = application;
		this.probability = probability;
		this.result = result;
	}

	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public double getProbability() {
		return probability;
	}
	public void setProbability(double probability) {
		this.probability = probability;
	}
	public boolean getResult() {
		return result;
	}
	public boolean isResult() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}
	@Override
	public String toString() {
		return "AppResult [application=" + application + ", probability=" + probability + ", result=" + result + "]";
	}
}
