/*
 * Scheduled task whose execute method has an empty body, so a run does no work.
 */
package yrpg.slm.exp.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.sdk.plugin.Plugin;

public class SaleDailySendMessageTask extends AbstractTask implements Plugin {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }
}
