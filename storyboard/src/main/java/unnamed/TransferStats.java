/*
 * Keeps running sums and counts for network bit rates and screenshot timings. The averages return
 * 0 when nothing has been recorded.
 */
package unnamed;

public class TransferStats {
    public int netCount = 0;
    public int bitsSum = 0;
    public int screenshotCount = 0;
    public int screenshotDurationSum = 0;
    public float screenshotSampleSum = 0.0F;

    public TransferStats() {
    }

    /**
     * Integer division truncates, so a sum of 7 over 2 gives 3. A count of 0 gives 0 instead of
     * throwing.
     */
    public final int safeDivide(int sum, int count) {
        return count == 0?0:sum / count;
    }

    public final float safeDivideFloat(float sum, int count) {
        return count == 0?0.0F:sum / count;
    }

    public int averageBitsPerMs() {
        return this.safeDivide(this.bitsSum, this.netCount);
    }

    public void addBits(int bitCount) {
        // Non-positive values are neither summed nor counted.
        if(bitCount > 0) {
            this.bitsSum += bitCount;
            ++this.netCount;
        }

    }

    public void addScreenshotDuration(long durationMs) {
        // The sum is narrowed to int after adding, so totals beyond the int range wrap around.
        this.screenshotDurationSum = (int)(this.screenshotDurationSum + durationMs);
        ++this.screenshotCount;
    }

    public int averageScreenshotDuration() {
        return this.safeDivide(this.screenshotDurationSum, this.screenshotCount);
    }

    public int getNetCount() {
        return this.netCount;
    }

    public float averageScreenshotSample() {
        // The sample sum is divided by the duration count. Three increments over four durations
        // give 0.75.
        return this.safeDivideFloat(this.screenshotSampleSum, this.screenshotCount);
    }

    public void incrementScreenshotSample() {
        ++this.screenshotSampleSum;
    }

    @Override
    public String toString() {
        // The screenshot sample sum is not included.
        return String.format("[netCounter=%d; sumOfBitsPerMs=%d; screenshotCounter=%d; screenshotDurationSum=%d]", this.netCount, this.bitsSum, this.screenshotCount, this.screenshotDurationSum);
    }
}
