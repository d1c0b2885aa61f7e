package com.inet.pool;

/**
 * Failover listener which keeps returning true for FO_ERROR events until the
 * given number of seconds has passed since the last FO_BEGIN event (a timeout
 * of 0 means no limit), sleeping the given delay before each such answer; an
 * interrupt during that sleep returns false. All other events return true.
 */
class FailoverDelayListener implements FailoverListener {

    /**
     * Seconds for which FO_ERROR events keep being answered true after the latest FO_BEGIN event; 0
     * means no limit.
     */
    private int timeoutSeconds = 0;

    /**
     * Wall-clock millis of the latest FO_BEGIN event; it stays 0 until one arrives.
     */
    private long failoverStartTime = 0;

    private int delayMillis = 0;

    FailoverDelayListener(int timeoutSeconds, int delayMillis) {
        super();
        this.timeoutSeconds = timeoutSeconds;
        this.delayMillis = delayMillis;
    }

    /**
     * With timeoutSeconds 30, an FO_ERROR event 29.9 s after FO_BEGIN gives 29 after integer division
     * and returns true; at 30.0 s it gives 30 and returns false.
     */
    @Override
    public boolean handleFailoverEvent(FailoverEvent event) {
        switch (event.getEventType()) {
            case FailoverEvent.FO_BEGIN:
                this.failoverStartTime = System.currentTimeMillis();
                return true;
            case FailoverEvent.FO_END:
                return true;
            case FailoverEvent.FO_ERROR:
                // If no FO_BEGIN event has come yet the start time is 0, the elapsed time is huge,
                // and any nonzero timeout already returns false.
                if (timeoutSeconds == 0 || (System.currentTimeMillis() - failoverStartTime) / 1000 < timeoutSeconds) {
                    if (delayMillis > 0) {
                        try {
                            // The sleep slows down repeated retries; an interrupt keeps its status
                            // and the answer is false, so the failover stops.
                            Thread.sleep(delayMillis);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return false;
                        }
                    }
                    return true;
                }
                return false;
        }
        return true;
    }

}
