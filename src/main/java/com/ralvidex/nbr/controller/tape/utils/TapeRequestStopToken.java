/*
 * Adapts a StopCheckCallback to IStopToken: it reports a stop only when a callback was supplied
 * and that callback says it is stopped, and a null callback never stops.
 */
package com.ralvidex.nbr.controller.tape.utils;

import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.ralvidex.nbr.controller.job.IStopToken;

public class TapeRequestStopToken implements IStopToken {
  private StopCheckCallback stopCheckCallback;

  public TapeRequestStopToken(final StopCheckCallback callback) {
    stopCheckCallback = callback;
  }

  @Override
  public Boolean getStopFlag() {
    if (stopCheckCallback != null) {
      return stopCheckCallback.isStopped();
    }
    return false;
  }
}
