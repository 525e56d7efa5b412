package com.solmero.snapdragon.app.system.api.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import com.solmero.snapdragon.app.system.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// a Parcel needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseParcelTest {

	@Test
	public void readBackKeepsStatusAndData() {
		Parcel parcel = Parcel.obtain();
		new ResponseParcel(new Status(Status.INVALID_ARGUMENT, "bad uid"), new int[] { 10001, 10002 }).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		ResponseParcel read = ResponseParcel.CREATOR.createFromParcel(parcel);

		assertEquals(Status.INVALID_ARGUMENT, read.getStatus().getCode());
		assertEquals("bad uid", read.getStatus().getDescription());
		assertArrayEquals(new int[] { 10001, 10002 }, (int[]) read.getResponseData());
		parcel.recycle();
	}
}
