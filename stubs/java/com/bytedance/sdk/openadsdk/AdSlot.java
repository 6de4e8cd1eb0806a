package com.bytedance.sdk.openadsdk;

/** Stand-in for the Pangle/TT ad SDK's ad request: it keeps how many ads are asked for. */
public class AdSlot {

    private final int adCount;

    private AdSlot(int adCount) {
        this.adCount = adCount;
    }

    int getAdCount() {
        return adCount;
    }

    public static class Builder {
        private int adCount = 1;

        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(adCount);
        }
    }
}
