/*
 * Lets code poll whether a job has been asked to stop.
 */
package com.ralvidex.nbr.controller.job;

public interface IStopToken {
    Boolean getStopFlag();
}
