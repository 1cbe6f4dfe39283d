/*
 * Sets yrpg_onecustomer_id on the converted bills after a conversion, using the source bill named
 * by the conversion's source type. The source ids come from each target's SourceRowsGroupKey.
 * Loading those bills gives each bill number its channel type and upper customer. Enabled
 * rm_mkt_collect_list rows then give each upper customer its first tier. The target is then filled
 * with either the upper customer or its first tier, matched by bill number. The steps must run in
 * this order, since each map feeds the next lookup.
 */
package yrpg.slm.exp.plugin.other;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class SaleFlowToSaleDailyListConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // Maps a collect list customer id to its first tier id, or to 0 when the row has no first
        // tier.
        Map<Long,Long> Reflection = new HashMap<>();

        //<来源id,来源编号>
        Map<Long,String> idToBillno = new HashMap<>();

        //<来源编号,来源客户类型>
        Map<String,String> billnoToChannelType=new HashMap<>();

        //<来源编号,上级单位id>
        Map<String,Long> billnoToUpCustomer=new HashMap<>();

        //经销商出货信息来源单id
        List<Long> sourceList =new ArrayList<>();

        //目标单
        String targetEntityNumber = this.getTgtMainType().getName();

        //原单
        String sourceEntityNumber = this.getSrcMainType().getName();

        ExtendedDataEntity[] billDataEntity = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for(ExtendedDataEntity extendedDataEntity:billDataEntity){
            // The group key is read as text and parsed to a long, so each target must carry a
            // numeric source id there.
            Long sourceId = Long.valueOf(String.valueOf(extendedDataEntity.getValue("SourceRowsGroupKey")));
            sourceList.add(sourceId);
        }
        //查一下来源单的客户类型和上级客户
        QFilter sourceIdQFilter = new QFilter("id","in",sourceList);
        // The entity comes from the conversion's source type, so any source used with this plugin
        // must have the billno, channel type and customer fields selected here.
        DynamicObject[] sourceObjs = BusinessDataServiceHelper.load(sourceEntityNumber,
                "id,billno," +
                        "rm_customer_channeltype.id,rm_customer_channeltype.number," +
                        "us_customers_no.id,us_customers_no.number",
                new QFilter[]{sourceIdQFilter},null);

        //根据上级单位去下拉开票收到账款中匹配
        // 下拉开票收款信息单 <本级,上级>

        //取来源单这个上级单位的id
        List<Long> cusIds=new ArrayList<>();
        for(DynamicObject sourceObj:sourceObjs){
            Long id = sourceObj.getLong("id");
            String billno = sourceObj.getString("billno");
            idToBillno.put(id,billno);
            //获取这个单上的客户类型编号
            if(sourceObj.getDynamicObject("rm_customer_channeltype")!=null) {
                String channelType = sourceObj.getDynamicObject("rm_customer_channeltype").getString("number");
                Long upCustomer = sourceObj.getDynamicObject("us_customers_no").getLong("id");
                // The upper customer is gathered only for bills with a channel type, and only
                // these customers are looked up in the collect list.
                cusIds.add(upCustomer);
                billnoToChannelType.put(billno,channelType);
                billnoToUpCustomer.put(billno,upCustomer);
            }
        }
        //根据客户相关关系找到本次受让方的本级客户 上级客户
        QFilter isUse = new QFilter("rm_billenable","=",true);
        QFilter idQFilter = new QFilter("customer_id.id","in",cusIds);
        // Both filters apply together: the customer must be one gathered above and the row must be
        // enabled.
        DynamicObject[] rm_mkt_collect = BusinessDataServiceHelper.load("rm_mkt_collect_list",
                CommonUtils.getAllFields4Load("rm_mkt_collect_list")
                ,new QFilter[]{idQFilter,isUse},null);
        // When two rows share a customer id, the later row overwrites the earlier one in the map.
        for(DynamicObject obj:rm_mkt_collect){
            Long  upCustomer  = obj.getDynamicObject("customer_id").getLong("id");
            if(obj.getDynamicObject("first_tier")==null){
                Reflection.put(upCustomer,0l);
            }else {
                Long first_tier = obj.getDynamicObject("first_tier").getLong("id");
                Reflection.put(upCustomer, first_tier);
            }
        }

        //目标单的客户id, 是0则查问上级单位在下拉开票收款信息中是否存在

        //遍历目标单
        for(ExtendedDataEntity extendedDataEntity:billDataEntity){
            DynamicObject dataEntity=extendedDataEntity.getDataEntity();
            // Targets are matched to source data by this bill number, so the conversion must copy
            // the source bill number onto the target.
            String billno = dataEntity.getString("billno");


            //判断上级客户编号是否为001或者0和null
            //获取源单的billno
            if(billnoToChannelType.get(billno)!=null){
                String channelType =billnoToChannelType.get(billno);
                //获取到源单的上级客户
                Long upCustomer=billnoToUpCustomer.get(billno);
                // Channel "001" takes the upper customer itself; otherwise the first tier is used
                // only when it is mapped and not 0. For example, 100 mapped to 0 leaves the field
                // unchanged.
                if ("001".equals(channelType)){
                    //取本级客户
                    dataEntity.set("yrpg_onecustomer_id",upCustomer);
                }else if((billnoToUpCustomer.get(billno)!=null)
                        &&(Reflection.get(billnoToUpCustomer.get(billno))
                        !=null)&&Reflection.get(billnoToUpCustomer.get(billno))!=0){
                    //取上级客户
                    dataEntity.set("yrpg_onecustomer_id",(Reflection.get(billnoToUpCustomer.get(billno))));
                }
            }
        }

    }





}
