/*
 * Counts, per shared-service center, how often each expense item is referenced by a set of bills,
 * writing the counts into the caller's billTypeCreditMap in place. statistics loads board config
 * records for the bill types listed in sourceDataMap's "billEntity" and keys them by create org
 * and bill type. For each config it loads the bills listed under that key and reads the configured
 * field, either on the bill itself or on every row of an entry entity. Each referenced object is
 * passed to statisticsData, which adds one to a BillCreditLose keyed by the object's id under the
 * center id.
 */
package kd.ssc.task.business.boardv2.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.business.boardv2.pojo.BillCreditLose;
import kd.ssc.task.business.boardv2.pojo.CreditLose;

public class CreditExpenseItemStatistics {



    private static final Log logger = LogFactory.getLog(CreditExpenseItemStatistics.class);
    /**
     * 费用项统计
     * @param sourceDataMap
     * @param billTypeCreditMap
     */
    public static void statistics(Map<String, Object> sourceDataMap,Map<Long, Map<Object, CreditLose>> billTypeCreditMap ){

        QFilter qFilter = new QFilter("billtype.number" , "in" , sourceDataMap.get("billEntity") );

        DynamicObject[] configs = BusinessDataServiceHelper.load("task_creditboardconfig_", "id,createorg,billtype,fieldname,fieldnumber,fieldentitynumber", qFilter.toArray());


        if(configs==null || configs.length==0 ){

            logger.info("CreditExpenseItemStatistics configs.length == 0, qFilter = " + qFilter);

            return ;
        }

        // If two configs share the same org and bill type, the later one overwrites the earlier,
        // so each pair is handled by one config.
        Map<String,DynamicObject> configMap = new HashMap<>(configs.length);

        Arrays.stream(configs).forEach(config->{

            Object createOrg = config.get("createorg.id");
            Object billEntity = config.get("billtype.number");

            // The key looks like "12345#someBill". It must match the keys of billInfo, and it is
            // split back into its two parts further down.
            String configKey  = createOrg+"#"+billEntity ;

            configMap.put(configKey, config);

        });


        // The cast is unchecked: billInfo must map the same "org#billtype" keys to the bill ids to
        // be counted.
        Map<String,Collection<Object>> billInfo = (Map)sourceDataMap.get("billInfo");

        configMap.forEach( ( key , config )->{

            String fieldNumber = config.getString("fieldnumber");
            String fieldEntityNumber = config.getString("fieldentitynumber");


            // A config with no field number names nothing to count, so its bills are not loaded at
            // all.
            if(StringUtils.isEmpty(fieldNumber) ){

                return;

            }

            String [] keys = key.split("#") ;

            // The first key part is the config's create org id, and it is used as the center id
            // for the result map.
            String sscId = keys[0];
            Long sscIdLong = Long.parseLong(sscId);

            String billEntity = keys[1];



            // Only the id and the configured field are loaded, so the field number must be a
            // property path the bill entity accepts.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity, "id,"+fieldNumber, new QFilter("id", "in", billInfo.get(key)).toArray());

            if(bills==null || bills.length<=0 ){

                return ;
            }


            Arrays.stream(bills).forEach( bill ->{
                try{
                    // A dotted field number such as "entry.item" names an entry entity and a field
                    // on its rows. Only the first two parts are used.
                    if(fieldNumber.contains(".")){

                        String entryEntity = fieldNumber.split("\\.")[0] ;
                        String entryEntityField = fieldNumber.split("\\.")[1];
                        DynamicObjectCollection collection = bill.getDynamicObjectCollection(entryEntity);

                        if(collection!=null && !collection.isEmpty() ){
                            for(DynamicObject dyo : collection){


                                // Each row counts separately, so the same item on three rows of
                                // one bill adds three.
                                statisticsData( dyo.getDynamicObject(entryEntityField),sscIdLong,fieldEntityNumber,billTypeCreditMap);
                            }


                        }
                    }else{
                        statisticsData( bill.getDynamicObject(fieldNumber) ,sscIdLong,fieldEntityNumber,billTypeCreditMap);

                    }

                } catch (Exception e){
                    // A failure on one bill is logged, and the remaining bills are still counted.
                    logger.error("CreditExpenseItemStatistics bill get expense error.",e);
                } ;

            });

        });

    }


    /**
     * 具体的单据 费用项信息统计
     * @param dyo
     * @param sscId
     * @param fieldEntityNumber
     * @param billTypeCreditMap
     */
    public static void statisticsData(DynamicObject dyo , Long sscId,String fieldEntityNumber ,Map<Long, Map<Object, CreditLose>> billTypeCreditMap ){

        // An empty expense field counts nothing.
        if(dyo==null){
            return;
        }

        // The center bucket is created on the first item seen for that center.
        Map<Object, CreditLose> billCreditMap = billTypeCreditMap.computeIfAbsent(sscId,k-> new HashMap<>(16));

        // The first sighting of an item creates its counter at zero, tagged with that call's
        // fieldEntityNumber. Later sightings reuse it, so the first tag stays.
        CreditLose billCreditLose = billCreditMap.computeIfAbsent(dyo.get("id"), k-> new BillCreditLose(dyo.get("id") , BigDecimal.ZERO , fieldEntityNumber));

        // Example: an item referenced by two bills and by one row of a third ends at 3.
        billCreditLose.add(BigDecimal.ONE);

    }




}
