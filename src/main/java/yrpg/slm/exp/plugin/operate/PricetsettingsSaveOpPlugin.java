/*
 * Checks the entry rows of a pricing bill when it is saved, in two stages. First, a validator
 * walks every row. Based on the row's price rank number (Z, S or Y), its sales-force number and
 * whether an accounting code is set, it adds an error message for each group of fields that must
 * be filled or must stay empty, and it keeps checking after an error. Then, before the save
 * transaction, the bill is rejected with an exception if its rows have different start dates. It
 * is also rejected if two rows with the same key fields for their rank have overlapping date
 * ranges. The field list registered first names the entry fields both stages read from the rows.
 */
package yrpg.slm.exp.plugin.operate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

/**
 * The three overrides run at separate stages of the same operation. They share no fields, and each
 * one reads the rows again from the entities the framework passes to it.
 */
public class PricetsettingsSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	/**
	 * The entry fields that the validator and the transaction check read are registered here, so
	 * the operation loads them along with the bill.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entryentity.yrpg_enddate");
		e.getFieldKeys().add("entryentity.yrpg_startdate");
		e.getFieldKeys().add("entryentity.yrpg_custome");
		e.getFieldKeys().add("entryentity.yrpg_salesman");
		e.getFieldKeys().add("entryentity.yrpg_provinceorg");
		e.getFieldKeys().add("entryentity.yrpg_accountingcode");
		e.getFieldKeys().add("entryentity.yrpg_saleforce");
		e.getFieldKeys().add("entryentity.yrpg_pricerank");
		e.getFieldKeys().add("entryentity.yrpg_collecmark");
		// The row number is loaded because the error texts quote it and the overlap check uses it
		// to skip comparing a row with itself.
		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("entryentity.yrpg_increpoint");
		e.getFieldKeys().add("entryentity.yrpg_isadjust");
		e.getFieldKeys().add("entryentity.yrpg_price");
		e.getFieldKeys().add("entryentity.yrpg_appraisalcost");
		e.getFieldKeys().add("entryentity.yrpg_centralcost");
		e.getFieldKeys().add("entryentity.yrpg_onlinepricing");
		e.getFieldKeys().add("entryentity.yrpg_averprice");
		e.getFieldKeys().add("entryentity.yrpg_factoryprice");
		e.getFieldKeys().add("entryentity.yrpg_exprate");
		e.getFieldKeys().add("entryentity.yrpg_provincerate");
		e.getFieldKeys().add("entryentity.yrpg_businessrate");
		e.getFieldKeys().add("entryentity.yrpg_additionalrate");
		e.getFieldKeys().add("entryentity.yrpg_managerate");
		e.getFieldKeys().add("entryentity.yrpg_enterpriserate");
	}

	/**
	 * Null-aware date equality: two nulls are equal, a null never matches a date, and two dates
	 * match when compareTo returns 0, meaning the same millisecond instant. So in the start-date
	 * check, rows with no start date match each other but never match a dated row.
	 */
	private static boolean sameDate(Date a, Date b) {
		return a==null || b==null ? a==b : a.compareTo(b)==0;
	}

	/**
	 * Two references count as the same when both are null, when they are the same object, or when
	 * Objects.equals finds their primary keys equal. A null never matches a non-null reference, so
	 * an empty field on two rows counts as a match in the duplicate checks.
	 */
	private static boolean sameRef(DynamicObject a, DynamicObject b) {
		return a==null || b==null ? a==b : a==b || Objects.equals(a.getPkValue(), b.getPkValue());
	}

	/**
	 * The single validator reports broken rules through addErrorMessage rather than by throwing,
	 * so all broken rules on all rows of all bills are gathered in one pass.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			public void validate() {
				 ExtendedDataEntity[] dataEntities = getDataEntities();
				 for (ExtendedDataEntity o : dataEntities) {
					 DynamicObject dataEntity = o.getDataEntity();
					 // Each bill's rows are checked on their own, and no rule compares one row
					 // with another.
					 DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
					 for(DynamicObject entry:entryentity) {
						  //分录行
						  int seq = entry.getInt("seq");
						  //开始日期
						  Date startdate = entry.getDate("yrpg_startdate");
						  //结束日期
						  Date enddate = entry.getDate("yrpg_enddate");
						  // A row without an end date or a start date skips this check. When an end date is given,
						  // an equal start and end date is rejected, because the end must be
						  // strictly after the start.
						  if(enddate!=null && startdate!=null && !enddate.after(startdate)) {
							  //结束日期
							  String errormessage ="第"+seq+"行分录";
							  errormessage = errormessage+"结束日期需大于开始日期！";
							  // The message is attached to the bill entity o, not to the row, so
							  // the row number has to be carried in the text.
							  this.addErrorMessage(o, errormessage);
						  }
						  //定价级次
						  DynamicObject pricerank = entry.getDynamicObject("yrpg_pricerank");
						  // A row without a price rank has no rank number, so no rank-specific
						  // check applies to it.
						  String priceranknumber = pricerank==null ? null : pricerank.getString("number");
						  //营销大区
						  DynamicObject saleforce = entry.getDynamicObject("yrpg_saleforce");
						  // The number stays null when no sales force is set. A Z row with no
						  // sales force therefore fails the later "01" equality and lands in the
						  // not-01 branch, because the negated equals is true for null.
						  String saleforcenumber ="";
						  if(saleforce==null) {
							  saleforcenumber = null;
						  }else {
							  saleforcenumber = saleforce.getString("number");
						  }
						  //归集码
						  DynamicObject accountingcode =entry.getDynamicObject("yrpg_accountingcode");
						  //业务员
						  DynamicObject salesman = entry.getDynamicObject("yrpg_salesman");
						  //客户
						  DynamicObject custome = entry.getDynamicObject("yrpg_custome");
						  // These three rank rules run before the branch chain below and
						  // separately from it, so one row can get one of these messages plus
						  // branch messages. For example, a Y row with an accounting code and a
						  // sales force but no salesman gets the salesman message and is still
						  // checked by the Y branch.
						  if("Z".equals(priceranknumber) && accountingcode==null) {
							  //归集码必须
							  String errormessage ="第"+seq+"行分录";
							  errormessage = errormessage+"归集码必须录入,请检查后重新保存！";
							  this.addErrorMessage(o, errormessage);
						  }
						  if("Y".equals(priceranknumber) && (accountingcode==null || salesman==null)) {
							  //归集码、业务必须
							  String errormessage ="第"+seq+"行分录";
							  errormessage = errormessage+"归集码、业务员必须录入,请检查后重新保存！";
							  this.addErrorMessage(o, errormessage);
						  }
						  // For S rows that have an accounting code, a salesman is rejected only
						  // when no customer is set; once a customer is given, the salesman may
						  // stay.
						  if("S".equals(priceranknumber) && accountingcode!=null && custome==null && salesman!=null) {
							  //业务不允许录入
							  String errormessage ="第"+seq+"行分录";
							  errormessage = errormessage+"业务员不允许录入,请检查后重新保存！";
							  this.addErrorMessage(o, errormessage);
						  }
						  //省公司
						  DynamicObject provinceorg = entry.getDynamicObject("yrpg_provinceorg");
						  //标准价格
						  BigDecimal price = (entry.getBigDecimal("yrpg_price").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_price"));
						  //考核价
						  BigDecimal appraisalcost = (entry.getBigDecimal("yrpg_appraisalcost").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_appraisalcost"));
						  //集采价
						  BigDecimal centralcost = (entry.getBigDecimal("yrpg_centralcost").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_centralcost"));
						  //挂网价
						  BigDecimal onlinepricing = (entry.getBigDecimal("yrpg_onlinepricing").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_onlinepricing"));
						  //平均开票价
						  BigDecimal averprice = (entry.getBigDecimal("yrpg_averprice").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_averprice"));
						  //厂价
						  BigDecimal factoryprice = (entry.getBigDecimal("yrpg_factoryprice").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_factoryprice"));
						  //标准营销费率
						  BigDecimal exprate =  (entry.getBigDecimal("yrpg_exprate").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_exprate"));
						  //省公司管理费率
						  BigDecimal provincerate = (entry.getBigDecimal("yrpg_provincerate").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_provincerate"));
						  //业务费率
						  BigDecimal businessrate = (entry.getBigDecimal("yrpg_businessrate").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_businessrate"));
						  //附加率
						  BigDecimal additionalrate = (entry.getBigDecimal("yrpg_additionalrate").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_additionalrate"));
						  //管理费率
						  BigDecimal managerate = (entry.getBigDecimal("yrpg_managerate").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_managerate"));
						  //企业所得税率
						  BigDecimal enterpriserate = (entry.getBigDecimal("yrpg_enterpriserate").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_enterpriserate"));
						  //是否调整率
						  String isadjust = entry.getString("yrpg_isadjust");
						  //调整点数
						  BigDecimal increpoint = (entry.getBigDecimal("yrpg_increpoint").compareTo(new BigDecimal(0))==0 ? null : entry.getBigDecimal("yrpg_increpoint"));
						  //集采标识
						  String collecmark = ("".equals(entry.getString("yrpg_collecmark")) ? null : entry.getString("yrpg_collecmark"));  
						  
						  // Amounts equal to zero were mapped to null above, and so was an empty
						  // collection mark, so "entered" below means non-null and non-zero.
						  // compareTo ignores scale, so 0 and 0.00 both count as missing, and a
						  // rate deliberately set to 0 fails a required check. The conditions of
						  // this chain exclude each other, so at most one branch applies to a row.
						  if("Z".equals(priceranknumber) && "01".equals(saleforcenumber) && accountingcode!=null) {
							//品牌定价级次为Z,且营销大区为01时,客户、省公司管理费率、省公司不允许录入
							  //标准价格、业务费率、集采标记必须录入
							  if(custome!=null || provinceorg!=null || provincerate!=null) {
								  String errormessage ="第"+seq+"行分录";
								  errormessage = errormessage+"客户、省公司管理费率、省公司不允许录入,请检查后重新保存！";
								  this.addErrorMessage(o, errormessage);
							  };
							  // The required-field test is separate from the forbidden-field test
							  // above, so one row can get both messages.
							  if(price==null || businessrate==null || collecmark==null) {
								  String errormessage ="第"+seq+"行分录";
								  errormessage = errormessage+"标准价格、考核价、标准营销费率、业务费率、集采标记必须录入,请检查后重新保存！";
								  this.addErrorMessage(o, errormessage);
							  };
						  }else {
							  // A Z row whose sales-force number is not 01 comes here, including a
							  // row with no sales force. A Z row without an accounting code
							  // reaches no branch and only gets the earlier missing-code message.
							  if("Z".equals(priceranknumber) && !"01".equals(saleforcenumber) && accountingcode!=null) {
								//品牌定价级次为Z,且营销大区不为01时,客户、省公司管理费率、省公司、业务费率不允许录入
								  if(custome!=null 
										  || provinceorg!=null 
										  || provincerate!=null 
										  || businessrate!=null) {
									  String errormessage ="第"+seq+"行分录";
									  errormessage = errormessage+"客户、省公司管理费率、省公司、业务费率不允许录入,请检查后重新保存！";
									  this.addErrorMessage(o, errormessage);
								  };
								  //标准价格、主营业务税金及附加率%、管理费率、企业所得税率、集采标记必须录入
								  if(price==null 
										  || additionalrate==null 
										  || managerate==null 
										  || enterpriserate==null 
										  || collecmark==null) {
									  String errormessage ="第"+seq+"行分录";
									  errormessage = errormessage+"标准价格、考核价、标准营销费率、主营业务税金及附加率%、管理费用、企业所得税、集采标记必须录入,请检查后重新保存！";
									  this.addErrorMessage(o, errormessage);
								  };
							  }else {
								  // S rows with a sales force but no accounting code must leave
								  // almost every price and rate empty. isadjust counts as entered
								  // only when it is the string 1. For example, a row with the
								  // province org and province rate set and every amount at zero
								  // passes both tests.
								  if("S".equals(priceranknumber) && saleforce!=null && accountingcode==null) {
									//品牌定价级次为S,且营销大区不为空、归集码为空时,业务员、客户、标准价格、考核价、集采价、挂网价
									//平均开票价、厂价、标准营销费率、业务费率、集采标记
									//、主营业务税金及附加率%、管理费率、企业所得税率、是否调税率、调增点数不允许录入
									  if("1".equals(isadjust) || increpoint!=null || salesman!=null 
											  || custome!=null || price!=null || appraisalcost!=null 
											  || centralcost!=null || onlinepricing!=null || averprice!=null 
											  || factoryprice!=null || exprate!=null || businessrate!=null 
											  || additionalrate!=null || managerate!=null || enterpriserate!=null 
											  || collecmark!=null){
										  String errormessage ="第"+seq+"行分录";
										  errormessage = errormessage+"业务员、客户、标准价格、考核价、集采价、挂网价、平均开票价、厂价、标准营销费率、业务费率、集采标记、主营业务税金及附加率%、管理费用、企业所得税、是否调税率、调增点数不允许录入,请检查后重新保存！";
										  this.addErrorMessage(o, errormessage);
									  }
									  //省公司、省公司管理费必须录入
									  if(provinceorg==null || provincerate==null) {
										  // Both fields are required here, and the forbidden check
										  // above is independent, so a row can fail both.
										  String errormessage ="第"+seq+"行分录";
										  errormessage = errormessage+"省公司、省公司管理费必须录入,请检查后重新保存！";
										  this.addErrorMessage(o, errormessage);
									  }
								  }else {
									  // For S rows with both a sales force and an accounting code,
									  // the earlier S salesman rule may also fire on the same row.
									  if("S".equals(priceranknumber) && saleforce!=null && accountingcode!=null) {
										//当品牌价级次为S,且营销大区不为空，且归集码不为空
										//附加费率、管理费率、企业所得税率、业务费率不允许录入
										//省公司、标准价格、省公司管理费率、集采标识必须录入
										  if(businessrate!=null || additionalrate!=null 
												  || managerate!=null || enterpriserate!=null) {
											  String errormessage ="第"+seq+"行分录";
											  errormessage = errormessage+"业务费率、主营业务税金及附加率%、管理费用、企业所得税不允许录入,请检查后重新保存！";
											  this.addErrorMessage(o, errormessage);
										  }
										  if(provinceorg==null || price==null || provincerate==null || collecmark==null) {
											  String errormessage ="第"+seq+"行分录";
											  errormessage = errormessage+"省公司、标准价格、标准营销费率、省公司管理费率、采集标识必须录入,请检查后重新保存！";
											  this.addErrorMessage(o, errormessage);
										  }
									  }else {
										  // Y rows with a sales force and an accounting code come
										  // here. S or Y rows without a sales force match no
										  // branch and only face the earlier rank rules.
										  if("Y".equals(priceranknumber) && saleforce!=null && accountingcode!=null) {
											  //当品牌价级次为Y,且营销大区不为空，且归集码不为空
											  //考核价、集采价、挂网价、平均开票价、厂价、管理费率、企业所得税率不允许录入
											  //省公司、客户、标准价格、省公司管理费率、集采标识必须录入
											  if(appraisalcost!=null || centralcost!=null 
													  || onlinepricing!=null || averprice!=null 
													  || factoryprice!=null || managerate!=null 
													  || enterpriserate!=null) {
												  String errormessage ="第"+seq+"行分录";
												  errormessage = errormessage+"考核价、集采价、挂网价、平均开票价、厂价、业务费率、主营业务税金及附加率%、管理费用、企业所得税不允许录入,请检查后重新保存！";
												  this.addErrorMessage(o, errormessage);
											  }
											  // The customer is required here as well, on top of
											  // the salesman and accounting code that the earlier
											  // Y rule already demands.
											  if(provinceorg==null || custome==null || price==null || provincerate==null || collecmark==null) {
												  String errormessage ="第"+seq+"行分录";
												  errormessage = errormessage+"省公司、客户、标准价格、标准营销费率、省公司管理费率、集采标记必须录入,请检查后重新保存！";
												  this.addErrorMessage(o, errormessage);
											  }
										  }
									  }
								  }
							  }
						  }
					 }
				 }
				
			}
		});
	}

	/**
	 * Unlike the validator, both checks here throw KDBizException at the first problem found,
	 * which stops the operation with that one message.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for(DynamicObject bill:bills) {
			Date startDate = null;
			DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
			Iterator<DynamicObject> iterator = entryentity.iterator();
			startDate = entryentity.get(0).getDate("yrpg_startdate");
			while(iterator.hasNext()) {
				DynamicObject dateentry = iterator.next();
				// This comparison takes the first row's date, and later rows are
				// compared against it.
				if(!sameDate(startDate, dateentry.getDate("yrpg_startdate"))) {
					// Because every row must share one start date, all rows that reach the overlap
					// loop below start on the same instant.
					throw new KDBizException("开始时间不一致,请修改后保存！");
				}
			}
			// Each row is compared with every other row of the same bill, so a conflicting pair is
			// examined from both sides. The first conflict found throws with the outer row's seq.
			for(DynamicObject entry:entryentity) {
				//分录行
				int seq = entry.getInt("seq");
				QFilter pricerankfilter = null;
				// The number stays empty when the row has no price rank, and the non-empty test
				// further down then skips the overlap check for that row.
				String priceranknumber = "";
				DynamicObject pricerank = entry.getDynamicObject("yrpg_pricerank");
				if(pricerank!=null) {
					priceranknumber = pricerank.getString("number");
					pricerankfilter = new QFilter("entryentity.yrpg_pricerank.number", "=", priceranknumber);
				}
				QFilter saleforcefilter = null;
				DynamicObject saleforce = entry.getDynamicObject("yrpg_saleforce");
				if(saleforce!=null) {
					String saleforceknumber = saleforce.getString("number");
					saleforcefilter = new QFilter("entryentity.yrpg_saleforce.number", "=", saleforceknumber);
				}
				QFilter accountingcodefilter = null;
				DynamicObject accountingcode = entry.getDynamicObject("yrpg_accountingcode");
				if(accountingcode!=null) {
					String accountingcodenumber = accountingcode.getString("number");
					accountingcodefilter = new QFilter("entryentity.yrpg_accountingcode.number", "=", accountingcodenumber);
				}else {
					accountingcodefilter = new QFilter("entryentity.yrpg_accountingcode.number", "=", null);
				}
				QFilter provinceorgfilter = null;
				DynamicObject provinceorg = entry.getDynamicObject("yrpg_provinceorg");
				if(provinceorg!=null) {
					String provinceorgnumber = provinceorg.getString("number");
					provinceorgfilter = new QFilter("entryentity.yrpg_provinceorg.number", "=", provinceorgnumber);
				}
				QFilter salesmanfilter = null;
				DynamicObject salesman = entry.getDynamicObject("yrpg_salesman");
				if(salesman!=null) {
					String salesmannumber = salesman.getString("number");
					salesmanfilter = new QFilter("entryentity.yrpg_salesman.number", "=", salesmannumber);
				}
				QFilter customefilter = null;
				DynamicObject custome = entry.getDynamicObject("yrpg_custome");
				if(custome!=null) {
					String customenumber = custome.getString("number");
					customefilter = new QFilter("entryentity.yrpg_custome.number", "=", customenumber);
				}
				QFilter noentryidfilter = new QFilter("entryentity.id","!=", entry.getLong("id"));
				noentryidfilter = noentryidfilter.and(new QFilter("entryentity.yrpg_pricestatus", "!=", "F"));
				
				Date startdate = entry.getDate("yrpg_startdate");
				Date enddate = entry.getDate("yrpg_enddate");
				QFilter startdatefilter = new QFilter("entryentity.yrpg_startdate", ">=", startdate);
				startdatefilter.and(new QFilter("entryentity.yrpg_startdate","<=",enddate));
				QFilter enddatefilter = new QFilter("entryentity.yrpg_enddate", ">=", startdate);
				enddatefilter.and(new QFilter("entryentity.yrpg_enddate","<=",enddate));
				startdatefilter.or(enddatefilter);
				QFilter datefilter = new QFilter("entryentity.yrpg_startdate", "<", startdate);
				datefilter.and(new QFilter("entryentity.yrpg_enddate", ">", enddate));
				startdatefilter.or(datefilter);
				String selectfieds ="entryentity.yrpg_pricerank,"
								+ "entryentity.yrpg_saleforce,"
								+ "entryentity.yrpg_accountingcode,"
								+ "entryentity.yrpg_provinceorg,"
								+ "entryentity.yrpg_salesman,"
								+ "entryentity.yrpg_custome,"
								+ "entryentity.yrpg_startdate,"
								+ "entryentity.yrpg_enddate";
				// Which fields must match for two rows to clash depends on the rank. Z compares
				// rank, sales force and accounting code; S also compares the province org; Y
				// further compares salesman and customer. Other rank numbers are not checked.
				if(!"".equals(priceranknumber)) {
					if("Z".equals(priceranknumber)) {
						Iterator<DynamicObject> iterator2 = entryentity.iterator();
						Long seq1;
						while(iterator2.hasNext()) {
							DynamicObject newentry = iterator2.next();
							seq1 = newentry.getLong("seq");
							// seq1 is a Long compared with a long, so it is unboxed and compared
							// by value. A row skips only rows with its own seq, so two rows
							// sharing a seq would also skip each other.
							if(seq1!=entry.getLong("seq")) {
								DynamicObject newpricerank = newentry.getDynamicObject("yrpg_pricerank");
								DynamicObject newsaleforce = newentry.getDynamicObject("yrpg_saleforce");
								DynamicObject newaccountingcode = newentry.getDynamicObject("yrpg_accountingcode");
								Date newstartdate = newentry.getDate("yrpg_startdate");
								Date newenddate = newentry.getDate("yrpg_enddate");
								// Matching uses sameRef, so two rows that both leave a key field
								// empty count as equal on that field.
								if(sameRef(newpricerank, pricerank) && sameRef(newsaleforce, saleforce) && sameRef(newaccountingcode, accountingcode)) {
									// The current row's range runs from startdate to enddate, and
									// is open when enddate is null. The other row clashes if its
									// start or its end falls inside that range, or if it starts
									// earlier and ends later or never ends. Example: both rows
									// start on day 1, this row ends on day 10 and the other on day
									// 20. Day 1 lies within day 1 to day 10, so the first test
									// already holds and the save is rejected.
									if(newstartdate.compareTo(startdate)>=0 && (enddate==null || newstartdate.compareTo(enddate)<=0)
											|| (newenddate!=null && newenddate.compareTo(startdate)>=0 && (enddate==null || newenddate.compareTo(enddate)<=0))
											|| (newstartdate.compareTo(startdate)<0 && (newenddate==null || enddate!=null && newenddate.compareTo(enddate)>0))) {
										throw new KDBizException("第"+seq+"行存在相同数据,请修改后保存！");
									}
								}
							}
						}
					}else {
						if("S".equals(priceranknumber)) {
							Iterator<DynamicObject> iterator2 = entryentity.iterator();
							Long seq1;
							while(iterator2.hasNext()) {
								DynamicObject newentry = iterator2.next();
								seq1 = newentry.getLong("seq");
								if(seq1!=entry.getLong("seq")) {
									DynamicObject newpricerank = newentry.getDynamicObject("yrpg_pricerank");
									DynamicObject newprovinceorg = newentry.getDynamicObject("yrpg_provinceorg");
									DynamicObject newsaleforce = newentry.getDynamicObject("yrpg_saleforce");
									DynamicObject newaccountingcode = newentry.getDynamicObject("yrpg_accountingcode");
									Date newstartdate = newentry.getDate("yrpg_startdate");
									Date newenddate = newentry.getDate("yrpg_enddate");
									// Same overlap test as for Z, but here the province org must
									// also match.
									if(sameRef(newpricerank, pricerank) && sameRef(newprovinceorg, provinceorg) && sameRef(newsaleforce, saleforce) 
											&& sameRef(newaccountingcode, accountingcode)) {
										if(newstartdate.compareTo(startdate)>=0 && (enddate==null || newstartdate.compareTo(enddate)<=0)
												|| (newenddate!=null && newenddate.compareTo(startdate)>=0 && (enddate==null || newenddate.compareTo(enddate)<=0))
												|| (newstartdate.compareTo(startdate)<0 && (newenddate==null || enddate!=null && newenddate.compareTo(enddate)>0))) {
											throw new KDBizException("第"+seq+"行存在相同数据,请修改后保存！");
										}
									}
								}
							}
						}else {
							if("Y".equals(priceranknumber)) {
								Iterator<DynamicObject> iterator2 = entryentity.iterator();
								Long seq1;
								while(iterator2.hasNext()) {
									DynamicObject newentry = iterator2.next();
									seq1 = newentry.getLong("seq");
									if(seq1!=entry.getLong("seq")) {
										DynamicObject newpricerank = newentry.getDynamicObject("yrpg_pricerank");
										DynamicObject newprovinceorg = newentry.getDynamicObject("yrpg_provinceorg");
										DynamicObject newsaleforce = newentry.getDynamicObject("yrpg_saleforce");
										DynamicObject newsalesman = newentry.getDynamicObject("yrpg_salesman");
										DynamicObject newcustome = newentry.getDynamicObject("yrpg_custome");
										DynamicObject newaccountingcode = newentry.getDynamicObject("yrpg_accountingcode");
										Date newstartdate = newentry.getDate("yrpg_startdate");
										Date newenddate = newentry.getDate("yrpg_enddate");
										// Y rows must match on all six reference fields, so two
										// rows that differ only in salesman or customer may share
										// dates.
										if(sameRef(newpricerank, pricerank) && sameRef(newprovinceorg, provinceorg) && sameRef(newsaleforce, saleforce) 
												&& sameRef(newaccountingcode, accountingcode) && sameRef(newsalesman, salesman) && sameRef(newcustome, custome)) {
											if(newstartdate.compareTo(startdate)>=0 && (enddate==null || newstartdate.compareTo(enddate)<=0)
													|| (newenddate!=null && newenddate.compareTo(startdate)>=0 && (enddate==null || newenddate.compareTo(enddate)<=0))
													|| (newstartdate.compareTo(startdate)<0 && (newenddate==null || enddate!=null && newenddate.compareTo(enddate)>0))) {
												// Throwing leaves both loops at once, so later rows
												// and later bills are not checked.
												throw new KDBizException("第"+seq+"行存在相同数据,请修改后保存！");
											}
										}
									}
								}
							}
						}
					}
				}
			}
				
		}
	}
}
