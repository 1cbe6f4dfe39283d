/*
 * When the OK button is clicked, this form checks whether the slm database table
 * tk_yrpg_closesaccountsum already holds any row with a non-null fid, and if so it stops with a
 * business exception. Otherwise it generates one new id and inserts a row that links that id to
 * the period chosen in yrpg_period. registerListener attaches the click listener to btnok, which
 * is the only key click acts on.
 */
package yrpg.slm.exp.plugin.form;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;

public class InitPeriodSelectFormPlugin extends AbstractFormPlugin
{
	/**
	 * Passed as the algorithm key to DB.queryDataSet, so the query is tagged with this class's
	 * name.
	 */
	private final String algoKey = this.getClass().getName();

	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	@Override
	public void click(EventObject evt)
	{
		
		super.click(evt);
		
		RequestContext cxt = RequestContext.get();
		long userid = cxt.getCurrUserId();		
		Control source = (Control)evt.getSource();
		String sourceKey = source.getKey();
		
		if ("btnok".equals(sourceKey))
		{	
			// The selected period is read from the form model as a DynamicObject, and its "id"
			// becomes fk_yrpg_period in the insert.
			DynamicObject periodinfo = (DynamicObject)this.getModel().getValue("yrpg_period");
				
			DBRoute route = DBRoute.of("slm");
			String selectsql = "select fid from tk_yrpg_closesaccountsum where fid is not null";
			
			DataSet rows = DB.queryDataSet(algoKey, route, selectsql);	
			
			boolean initialized;
			// The DataSet must be closed, so it is closed in finally even if hasNext throws.
			// hasNext is true as soon as one row exists.
			try
			{
				initialized = rows.hasNext();
			}
			finally
			{
				rows.close();
			}
			
			// Once any row exists, every later click through this button is rejected before an
			// insert is tried.
			if (initialized)
			{
				throw new KDBizException("已初始化期间,不允许重复操作!");
			}							
					
			// A count of 1 returns a one-element array, and its only id becomes fid.
			long[]  ids = DBServiceHelper.genLongIds("yrpg_exp_closesaccountsum", 1);				
			
			String sql = 
					"insert into tk_yrpg_closesaccountsum (fid,fk_yrpg_period) values ("+ids[0]+"," + periodinfo.getLong("id") + ")";
											
			DB.execute(route,sql);
			
		} 		
	}
	
        

}
