package com.solmero.consia.client.benefit;

public enum Status {
	SUCCESS, FAIL
}
