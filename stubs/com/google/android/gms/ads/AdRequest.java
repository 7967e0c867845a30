// Stand-in for the ad service's AdRequest, which is not served here: only the members MainActivity
// calls. A request is never sent anywhere, so the test devices it names are not kept.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId_) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
