/*
 * Builds the data behind a credit score dashboard for a shared service center, and offers related
 * organization and credit-argument lookups. queryCreditBoardData parses the request and picks a
 * center, defaulting to the user's first permitted one. It then fills one CreditBoardDataResult
 * through a fixed sequence of setters, each running its own queries on ssc_creditboarddata or
 * ssc_creditboardavgscore. The setters share state only through that result object: the bill-type
 * chart reads the total deduction that the cause analysis stores, so that order must be kept.
 * collectAllShowOrg walks organization relations to collect company-pattern orgs into a
 * caller-supplied set, using a static pool for one lookup in parallel.
 */
package kd.ssc.task.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.ssc.enums.CreditModifySourceEnum;
import kd.ssc.enums.TaskFieldConfigEnum;
import kd.ssc.task.business.board.credit.pojo.BarChart;
import kd.ssc.task.business.board.credit.pojo.CreditBoardDataResult;
import kd.ssc.task.business.board.credit.pojo.EmpoyeeCreditSubScore;
import kd.ssc.task.business.board.credit.pojo.MLABSeriesDataItem;
import kd.ssc.task.business.board.credit.pojo.MixedLineAndBar;
import kd.ssc.task.business.board.credit.pojo.NestedPies;
import kd.ssc.task.business.board.credit.pojo.NestedPiesChildData;
import kd.ssc.task.business.board.credit.pojo.NestedPiesData;
import kd.ssc.task.business.board.credit.pojo.OrgAvgCredit;
import kd.ssc.task.business.board.credit.pojo.SscCombobox;
import kd.ssc.task.util.DateUtil;

public class CreditServiceHelper {

    /**
     * Shared by every call of collectAllShowOrg, where it runs the organization structure lookup
     * while the calling thread does the other relation queries.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("CreditServiceHelper", 4);

    private static final Log log = LogFactory.getLog(CreditServiceHelper.class);

    /**
     * 信用积分数据表
     */
    private static final String SSC_CREDITBOARDDATA = "ssc_creditboarddata";

    /**
     * 共享公司行政组织平均信用积分表
     */
    private static final String SSC_CREDITBOARDAVGSCORE = "ssc_creditboardavgscore";

    /**
     * 信用看板
     */
    private static final String SSC_CREDITBOARD = "ssc_creditboard";

    /**
     * 查询出单据上的公司字段
     *
     * @param fieldMapCol         字段映射数据集合
     * @param billEntity          单据实体对象
     * @return 业务单据的公司
     */
    private static DynamicObject getBillOrgByFieldMap(DynamicObjectCollection fieldMapCol, DynamicObject billEntity) {
        // Scans the mappings for the entry configured as the organization field. An entry with
        // that key but an empty source field number is passed over and the scan continues. The
        // first usable mapping wins, and the value read from the bill is returned only when it is
        // a DynamicObject, so a plain value or an absent mapping gives null.
        Object orgObj = null;
        for (DynamicObject fieldMap : fieldMapCol) {
            String fieldName = (String) fieldMap.get("fieldconfiguration");
            if (!TaskFieldConfigEnum.ORG.getFieldKey().equals(fieldName)) {
                continue;
            }
            String fieldNumber = (String) fieldMap.get("sourcefieldnumber");
            if (StringUtils.isNotEmpty(fieldNumber)) {
                orgObj = billEntity.get(fieldNumber);
                break;
            }
        }
        return orgObj instanceof DynamicObject ? (DynamicObject) orgObj : null;
    }

    /**
     * 判断组织是否包含在ssc_billorgpar表的分录组织中
     *
     * @param org               账表组织
     * @param sscBillOrgParColl ssc_billorgpar表的分录集合
     * @return true为已包含, false为未包含
     */
    private static boolean matchSscBillOrgPar(DynamicObject org, DynamicObjectCollection sscBillOrgParColl) {
        // Linear scan that returns true on the first entry whose fbasedataid_id equals the org id;
        // an empty collection gives false.
        for (DynamicObject sscBillOrgPar : sscBillOrgParColl) {
            Long orgId = org.getLong("id");
            if (orgId == sscBillOrgPar.getLong("fbasedataid_id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 信用看板查询
     *
     * @param params 查询参数
     * @return 信用看板展示数据对象
     */
    public static CreditBoardDataResult queryCreditBoardData(Map<String, Object> params) {
        CreditBoardDataResult dataResult = new CreditBoardDataResult();
        // sscid arrives as a numeric string, and "0" means no center was chosen, so the first
        // permitted one is used below; a missing or non-numeric value makes parseLong throw before
        // any query runs. The dates use the yyyy-MM-dd pattern.
        Long sscid = Long.parseLong((String) params.get("sscid"));
        String startTimeStr = (String) params.get("starttime");
        String endTimeStr = (String) params.get("endtime");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date startTime;
        Date endTime;
        try {
            startTime = dateFormat.parse(startTimeStr);
            endTime = dateFormat.parse(endTimeStr);
            endTime = DateUtil.getCurDateForm(endTime, false);
        } catch (ParseException e) {
            log.error(CreditServiceHelper.class + ".queryCreditBoardData()", e);
            return dataResult;
        }

        // Each step's duration is gathered into one log line. t1 starts equal to t0 so the first
        // measured section is correct whether or not a default center had to be resolved.
        StringBuilder sb = new StringBuilder("queryCreditBoardData() cost time statistics:");
        long t0 = System.currentTimeMillis();
        long t1 = t0;
        //结算中心为空， 默认取用户第一个有权限的
        if (sscid == 0) {
            String userId = RequestContext.get().getUserId();
            List<SscCombobox> allPermSSC = getAllPermSSC(Long.parseLong(userId));
            dataResult.setSscid(allPermSSC);
            if (allPermSSC.isEmpty()) {
                return dataResult;
            }
            SscCombobox sscObj = allPermSSC.get(0);
            sscid = Long.parseLong(sscObj.getValue());
            t1 = System.currentTimeMillis();
            sb.append(" getSscid = ").append(t1 - t0).append(',');
        }
        // Both bounds become integers whose digits follow yyyyMMdd; the tendency code splits them
        // as value / 10000 for the year and value % 10000 / 100 for the month. The bizdate filters
        // then compare plain numbers.
        int start = DateUtil.convertIntFormate(startTime);
        int end = DateUtil.convertIntFormate(endTime);
        setBoardTopData(dataResult, sscid, start, end);
        long t2 = System.currentTimeMillis();
        sb.append(" setBoardTopData() = ").append(t2 - t1).append(',');

        setSubScoreOrgTop10(dataResult, sscid, start, end);
        long t3 = System.currentTimeMillis();
        sb.append(" setSubScoreOrgTop10() = ").append(t3 - t2).append(',');
        setSubScoreTendency(dataResult, sscid, end);
        long t4 = System.currentTimeMillis();
        sb.append(" setSubScoreTendency() = ").append(t4 - t3).append(',');
        // Must run before setSubScoreBillTypeTop10, because it stores the total deduction that
        // every bill-type percentage is divided by.
        setSubScoreCauseAnalyze(dataResult, sscid, start, end);
        long t5 = System.currentTimeMillis();
        sb.append(" setSubScoreCauseAnalyze() = ").append(t5 - t4).append(',');
        setEmpoyeeScoreWarn(dataResult, sscid, start, end);
        long t6 = System.currentTimeMillis();
        sb.append(" setEmpoyeeScoreWarn() = ").append(t6 - t5).append(',');
        setOrgAvgScore(dataResult, sscid);
        long t7 = System.currentTimeMillis();
        sb.append(" setOrgAvgScore() = ").append(t7 - t6).append(',');
        // Runs last, since it reads the total set during the cause analysis step.
        setSubScoreBillTypeTop10(dataResult, sscid, start, end);
        long t8 = System.currentTimeMillis();
        sb.append(" setSubScoreBillTypeTop10() = ").append(t8 - t7);


        log.info(sb.toString());
        return dataResult;
    }

    /**
     * 获取用户有权限的共享中心下拉框数据
     *
     * @param userId 用户id
     * @return 共享中心下拉框集合
     */
    private static List<SscCombobox> getAllPermSSC(Long userId) {
        List<SscCombobox> sscList = new ArrayList<>(16);
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", "som", "ssc_creditboard", "47150e89000000ac");
        // 有全部权限的直接让他有所有的结算中心 或者是超级管理员
        QFilter filter;
        // 超级管理员
        if (allPermOrgs.hasAllOrgPerm() || PermissionServiceHelper.isSuperUser(userId)) {
            filter = new QFilter("fisscc", "=", '1');
        } else {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            if (CollectionUtils.isEmpty(hasPermOrgs)) {
                return sscList;
            }
            filter = new QFilter("id", "in", hasPermOrgs);
        }
        String algoKey = CreditServiceHelper.class + ".getAllPermSSC()";
        QFilter[] filters = {filter};
        // Each bos_org row becomes one option, with the id as a string for the value and the name
        // for the title. The order is the query's, and queryCreditBoardData treats the first entry
        // as the default center.
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,name", filters, null)) {
            for (Row row : orgDataSet) {
                SscCombobox combobox = new SscCombobox();
                combobox.setValue(row.getString(0));
                combobox.setTitle(row.getString(1));
                sscList.add(combobox);
            }
        }
        log.info(algoKey + sscList.size());
        return sscList;
    }

    /**
     * 信用看板数据 头部数据 已完成任务数和信用扣分任务数
     *
     * @param dataResult 查询返回数据
     * @param sscid      共享中心
     * @param start      开始月份
     * @param end        结束月份
     */
    private static void setBoardTopData(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        String algoKey = CreditServiceHelper.class + ".setBoardTopData()";
        String selFields = "taskcompletednum";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        // Header rows are read without the entry filter, so each row's completed task count is
        // added once. Both month bounds are inclusive. Grouping by null collapses everything into
        // one total row, and when no row comes back the completed count is not set here.
        try (
                DataSet completedTasks = QueryServiceHelper.queryDataSet(algoKey,
                        SSC_CREDITBOARDDATA,
                        selFields,
                        new QFilter[]{sscidFil, bizDateFil},
                        null);
                DataSet resultSet = completedTasks.groupBy(null)
                        .sum("taskcompletednum")
                        .finish()) {

            if (resultSet.hasNext()) {
                Row row = resultSet.next();
                dataResult.setCompletedTaskNum(row.getInteger("taskcompletednum"));
            }
        }

        // The second pass works on entries. Grouping by taskid with count("repeat") gives one row
        // per task holding its number of deduction entries; grouping again counts the tasks
        // (tasksubscorenum) and sums the repeats (taskdetailnum). Example: entries for tasks A, A
        // and B give 2 tasks and 3 details.
        selFields = "entry.taskid taskid";
        try (DataSet taskIds = QueryServiceHelper.queryDataSet(algoKey + "_1",
                SSC_CREDITBOARDDATA,
                selFields,
                new QFilter[]{sscidFil, bizDateFil, entryIdFil},
                null);
             DataSet tempDSet = taskIds.groupBy(new String[]{"taskid"}).count("repeat").finish();
             DataSet resultSet = tempDSet.groupBy(null)
                     .count("tasksubscorenum")
                     .sum("repeat", "taskdetailnum")
                     .finish()) {

            // When no entry matches, all three figures are written as 0.
            int tssn = 0;
            int tssd = 0;
            int percent = 0;
            if (resultSet.hasNext()) {
                Row row = resultSet.next();
                tssn = row.getInteger("tasksubscorenum");
                tssd = row.getInteger("taskdetailnum");
                int ctn = dataResult.getCompletedTaskNum();
                // The ratio is rounded to two decimals before scaling, so the percentage is whole:
                // 3 deducted tasks out of 8 completed gives 0.375, rounded to 0.38, shown as 38.
                // Zero completed tasks yields 0 rather than a division error.
                percent = ctn == 0 ? 0
                        : BigDecimal.valueOf(tssn)
                        .divide(BigDecimal.valueOf(ctn), 2, RoundingMode.HALF_UP)
                        .multiply(BigDecimal.valueOf(100)).intValue();
            }
            dataResult.setCreditSubScoreTaskNum(tssn);
            dataResult.setCreditSubScoreDetail(tssd);
            dataResult.setPercentOfScoreTaskNum(percent);
        }

    }

    /**
     * 信用看板数据 共享公司扣分TOP10
     *
     * @param dataResult 查询返回数据
     * @param sscid      共享中心
     * @param start      开始月份
     * @param end        结束月份
     */
    private static void setSubScoreOrgTop10(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        BarChart bar = new BarChart();
        List<Integer> data = new ArrayList<>(10);
        List<String> xAxisData = new ArrayList<>(10);
        String algoKey = CreditServiceHelper.class + ".setSubScoreOrgTop10()";
        String selFields = "entry.company company,entry.company.name companyname,entry.subscore subscore";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        // Entries whose company id is not positive are left out so they do not form a bar of their
        // own.
        QFilter orgIdFil = new QFilter("entry.company", ">", 0);
        // Sums deductions per company and keeps the ten largest in descending order. Company id
        // and name are both group keys, so each company becomes one bar labelled by its name.
        try (DataSet subScoreSet = QueryServiceHelper.queryDataSet(algoKey,
                SSC_CREDITBOARDDATA,
                selFields,
                new QFilter[]{sscidFil, bizDateFil, entryIdFil, orgIdFil},
                null);
             DataSet resultSet = subScoreSet.groupBy(new String[]{"company", "companyname"})
                     .sum("subscore")
                     .finish()
                     .orderBy(new String[]{"subscore desc"})
                     .top(10);
        ) {
            for (Row row : resultSet) {
                BigDecimal subscore = row.getBigDecimal("subscore");
                // Bar heights are whole numbers rounded half up, so 12.5 becomes 13. The size
                // check mirrors the top(10) limit.
                data.add(subscore.setScale(0, RoundingMode.HALF_UP).intValue());
                xAxisData.add(row.getString("companyname"));
                if (data.size() == 10) {
                    break;
                }
            }
            bar.setData(data);
            bar.setxAxisData(xAxisData);
        }
        dataResult.setSubScoreOrg(bar);
    }

    /**
     * 信用看板数据 各单据类型信用积分细类TOP10
     *
     * @param dataResult 查询返回数据
     * @param sscid      共享中心
     * @param start      开始月份
     * @param end        结束月份
     */
    private static void setSubScoreBillTypeTop10(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        NestedPies subScoreBillType = new NestedPies();
        List<NestedPiesData> npList = new ArrayList<>(11);
        // Rows come sorted by bill total, then bill number, then sub-type total. All rows of a
        // bill therefore arrive together with its largest sub-types first, and the loop relies on
        // that order.
        try (DataSet resultData = calSubScoreBillTypeDataSet(sscid, start, end)) {
            // This is the total stored by setSubScoreCauseAnalyze, summed over every deduction
            // type in the period. All percentages below are shares of it.
            BigDecimal totalSubScore = dataResult.getTotalSubScore();
            // Running total, per bill number, of the sub-type percentages already added as
            // children; it sizes the Other remainder.
            Map<String, BigDecimal> tempMap = new HashMap<>(10);
            for (Row row : resultData) {
                String bizbill = row.getString("bizbill");
                BigDecimal billSubScore = row.getBigDecimal("billsubscore");

                // Looks up whether this bill already has a pie entry; the first row of a bill
                // creates it.
                List<NestedPiesData> existsNpData = npList.stream()
                        .filter(p -> p.getNumber().equals(bizbill))
                        .limit(1).collect(Collectors.toList());
                BigDecimal billPercent;
                List<NestedPiesChildData> npChildList;
                if (CollectionUtils.isEmpty(existsNpData)) {
                    // Four decimals on the ratio leave two after multiplying by 100: 25 out of 80
                    // gives 0.3125, stored as 31.25. A bill that rounds to 0 is skipped. Because
                    // it is never added, each of its later rows lands here again and is skipped
                    // too.
                    billPercent = billSubScore.divide(totalSubScore, 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100)).stripTrailingZeros();
                    if (billPercent.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    NestedPiesData npData = new NestedPiesData();
                    npChildList = new ArrayList<>(4);
                    npData.setNumber(bizbill);
                    npData.setValue(billPercent);
                    npData.setChild(npChildList);
                    npList.add(npData);
                } else {
                    NestedPiesData npData = existsNpData.get(0);
                    billPercent = npData.getValue();
                    npChildList = existsNpData.get(0).getChild();
                }
                //npChildList中已存在的等级数量
                int size = npChildList.size();
                //bizbill已存在的信用等级百分比总分
                BigDecimal addUpPercent = tempMap.get(bizbill);

                // The first three sub-types of a bill become children. A sub-type whose share
                // rounds to 0 is dropped and does not count toward the three.
                if (size < 3) {
                    NestedPiesChildData npChildData = new NestedPiesChildData();
                    npChildData.setName(row.getString("biztypename"));
                    BigDecimal bizTypeSubScore = row.getBigDecimal("biztypesubscore");
                    BigDecimal bizTypePercent = bizTypeSubScore
                            .divide(totalSubScore, 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100)).stripTrailingZeros();
                    if (bizTypePercent.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    if (addUpPercent == null) {
                        tempMap.put(bizbill, bizTypePercent);
                    } else {
                        tempMap.put(bizbill, addUpPercent.add(bizTypePercent));
                    }
                    npChildData.setValue(bizTypePercent);
                    npChildList.add(npChildData);
                } else if (size == 3 && addUpPercent != null && addUpPercent.compareTo(billPercent) < 0) {
                    NestedPiesChildData npChildData = new NestedPiesChildData();
                    npChildData.setName(ResManager.loadKDString("其它", "CreditServiceHelper_0", "ssc-task-business"));
                    npChildData.setValue(billPercent.subtract(addUpPercent));
                    npChildList.add(npChildData);
                }
            }
        }
        //按bizbill对应的bizobject中bos_object_type name字段修饰
        setNameByBizBillNumber(npList);
        //大于10时， 最后一个变成其他，并聚合前10的信用积分百分比之外的数据
        buildTop10AndOtherStructure(npList);
        //修饰等级数据
        repairNestedPiesChildData(npList);
        // By now the list has been named from bos_objecttype, cut to ten plus Other and had its
        // child lists repaired. Naming runs first so the Other label given to an eleventh entry is
        // not replaced by a looked-up name.
        subScoreBillType.setInner(npList);
        dataResult.setSubScoreBillType(subScoreBillType);
    }

    /**
     * 信用看板数据 各单据类型信用积分细类TOP10
     *
     * @param sscid 共享中心
     * @param start 开始月份
     * @param end   结束月份
     * @return 按单据类型与细类汇总的扣分数据
     */
    private static DataSet calSubScoreBillTypeDataSet(Long sscid, int start, int end) {
        // Builds two grouped views of the same entries: bill totals cut to the eleven largest, and
        // totals per bill and sub-type.
        String algoKey = CreditServiceHelper.class + ".calSubScoreBillTypeDataSet()";
        String selFields0 = "entry.bizbill bizbill,entry.subscore subscore";
        String selFields1 = "entry.bizbill bizbill,entry.biztypename biztypename,entry.subscore subscore";

        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");

        // Eleven bills are kept rather than ten so the caller can tell that more than ten exist
        // and fold the eleventh into an Other slice. The left join keeps every sub-type row. Rows
        // whose bill is outside the eleven have no billsubscore and the filter removes them, along
        // with bills whose total is not positive.
        DataSet dataSet0_0 = QueryServiceHelper.queryDataSet(algoKey + "_0",
                SSC_CREDITBOARDDATA,
                selFields0,
                new QFilter[]{sscidFil, bizDateFil, entryIdFil},
                null);
        //前11名
        DataSet dataSet0_1 = dataSet0_0.groupBy(new String[]{"bizbill"})
                .sum("subscore", "billsubscore")
                .finish()
                .orderBy(new String[]{"billsubscore desc"})
                .top(11);
        //各单据类型信用积分细类
        DataSet dataSet1_0 = QueryServiceHelper.queryDataSet(algoKey + "_1",
                SSC_CREDITBOARDDATA,
                selFields1,
                new QFilter[]{sscidFil, bizDateFil, entryIdFil},
                null);
        //各单据类型信用积分数据
        DataSet dataSet1_1 = dataSet1_0.groupBy(new String[]{"bizbill", "biztypename"})
                .sum("subscore", "biztypesubscore")
                .finish();

        //各单据类型信用积分细类数据关联前11名，只保留大于0的
        DataSet joinData = dataSet1_1.leftJoin(dataSet0_1).on("bizbill", "bizbill")
                .select(new String[]{"bizbill", "biztypename", "biztypesubscore"},
                        new String[]{"billsubscore"})
                .finish()
                .filter("billsubscore is not null and billsubscore > 0");
        // Sorting by bill total, then bill number, then sub-type total keeps each bill's rows
        // together even when two bills tie on total, which the caller's grouping loop depends on.
        return joinData.orderBy(new String[]{"billsubscore desc", "bizbill desc", "biztypesubscore desc"});
    }

    /**
     * 按bizbill对应的bizobject中bos_object_type name字段修饰
     *
     * @param innerList NestedPiesData实体集合
     */
    private static void setNameByBizBillNumber(List<NestedPiesData> innerList) {
        // Collects the distinct bill numbers so bos_objecttype is loaded once for all of them; an
        // empty list skips the load.
        Set<String> billNumSet = new HashSet<>(10);
        innerList.forEach(p -> billNumSet.add(p.getNumber()));

        Map<String, String> bizObjectMap = new HashMap<>(10);
        if (billNumSet.size() > 0) {
            QFilter numFil = new QFilter("number", "in", billNumSet);
            DynamicObject[] bizObjects = BusinessDataServiceHelper.load("bos_objecttype", "number,name", new QFilter[]{numFil});
            for (DynamicObject dynObj : bizObjects) {
                bizObjectMap.put(dynObj.getString("number"), dynObj.getString("name"));
            }
        }

        // Entries whose number has no match, or matches an empty name, keep their current name.
        innerList.forEach(p -> {
            String name = bizObjectMap.get(p.getNumber());
            if (StringUtils.isNotEmpty(name)) {
                p.setName(name);
            }
        });

    }

    /**
     * 大于10时， 最后一个变成其他，并聚合前10的信用积分百分比之外的数据
     *
     * @param innerList NestedPiesData实体集合
     */
    private static void buildTop10AndOtherStructure(List<NestedPiesData> innerList) {
        // Applies only when an eleventh bill exists. The list never holds more than eleven, since
        // its source is cut to eleven bills.
        if (innerList.size() <= 10) {
            return;
        }
        BigDecimal addUpPercent = BigDecimal.ZERO;
        for (int i = 0; i < 10; i++) {
            addUpPercent = addUpPercent.add(innerList.get(i).getValue());
        }
        BigDecimal bd100 = BigDecimal.valueOf(100);
        // The eleventh entry is turned in place into Other with whatever the first ten leave of
        // 100: a sum of 92.5 gives Other 7.5. Its children collapse into one Other child of the
        // same value. If the first ten already reach 100, the eleventh entry is left unchanged.
        if (addUpPercent.compareTo(bd100) < 0) {
            NestedPiesData npData = innerList.get(10);
            npData.setValue(bd100.subtract(addUpPercent));
            npData.setName(ResManager.loadKDString("其它", "CreditServiceHelper_0", "ssc-task-business"));
            List<NestedPiesChildData> npChildList = npData.getChild();
            npChildList.clear();
            NestedPiesChildData npChildData = new NestedPiesChildData();
            npChildData.setName(ResManager.loadKDString("其它", "CreditServiceHelper_0", "ssc-task-business"));
            npChildData.setValue(bd100.subtract(addUpPercent));
            npChildList.add(npChildData);
        }
    }

    /**
     * 修饰等级数据
     *
     * @param innerList NestedPiesData实体集合
     */
    private static void repairNestedPiesChildData(List<NestedPiesData> innerList) {
        String elseStr = ResManager.loadKDString("其它", "CreditServiceHelper_0", "ssc-task-business");
        for (NestedPiesData npData : innerList) {
            List<NestedPiesChildData> npChildList = npData.getChild();
            // A bill whose sub-types all rounded to 0 has no children. It gets one Other child
            // holding the whole bill share, so its inner slice is not empty.
            if (CollectionUtils.isEmpty(npChildList)) {
                NestedPiesChildData npChildData = new NestedPiesChildData();
                npChildData.setName(elseStr);
                npChildData.setValue(npData.getValue());
                npChildList.add(npChildData);
            } else if (npChildList.size() == 4) {
                NestedPiesChildData npChildData0 = npChildList.get(3);
                Iterator<NestedPiesChildData> it = npChildList.iterator();
                int i = 0;
                while (it.hasNext()) {
                    NestedPiesChildData temp = it.next();
                    if (i < 3 && temp.getName().equals(npChildData0.getName())) {
                        npChildData0.setValue(npChildData0.getValue().add(temp.getValue()));
                        it.remove();
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 信用看板数据 近12个月信用扣分率、扣分及占比数据
     *
     * @param dataResult 查询返回数据
     * @param sscid      共享中心
     * @param end        结束月份
     */
    private static void setSubScoreTendency(CreditBoardDataResult dataResult, Long sscid, int end) {
        MixedLineAndBar lineBar = new MixedLineAndBar();
        // The axis holds the twelve months ending at the end month, oldest first, labelled
        // year-MM.
        List<String> xAxisData = getMixedLineAndBarXAxis(end);
        lineBar.setxAxisData(xAxisData);
        List<MLABSeriesDataItem> dataItems = new ArrayList<>(3);
        // Twelve zeros, one per axis month. Each series copies them, so months without data stay
        // 0.
        List<Integer> initData = Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        MLABSeriesDataItem item0 = new MLABSeriesDataItem();
        item0.setName(ResManager.loadKDString("信用扣分任务量占比", "CreditServiceHelper_1", "ssc-task-business"));
        // data0_1 and data0_2 hold completed and deducted task counts for the current twelve
        // months; data1_1 and data1_2 hold the same for the twelve months before them. calPercent
        // turns each pair into percentages.
        List<Integer> data0 = new ArrayList<>(initData);
        List<Integer> data0_1 = new ArrayList<>(initData);
        List<Integer> data0_2 = new ArrayList<>(initData);
        item0.setData(data0);
        dataItems.add(item0);

        MLABSeriesDataItem item1 = new MLABSeriesDataItem();
        item1.setName(ResManager.loadKDString("前一年同比数据", "CreditServiceHelper_2", "ssc-task-business"));
        dataItems.add(item1);
        List<Integer> data1 = new ArrayList<>(initData);
        List<Integer> data1_1 = new ArrayList<>(initData);
        List<Integer> data1_2 = new ArrayList<>(initData);
        item1.setData(data1);

        MLABSeriesDataItem item2 = new MLABSeriesDataItem();
        item2.setName(ResManager.loadKDString("信用扣分率趋势", "CreditServiceHelper_3", "ssc-task-business"));
        dataItems.add(item2);
        // item2 is given the same list as item0, so the two series always show the same values.
        item2.setData(data0);

        //截止月份开始的月1日
        int endMonthBegin = (end / 100) * 100 + 1;
        //两年前下一个月的第一天
        int twoYearsAgoStart = endMonthBegin - 20000 + 100;

        String algoKey = CreditServiceHelper.class + ".getSubScoreTendency()";
        String selFields1 = "taskcompletednum,bizdate";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        // The lower bound is the first of the end month moved back two years and forward one month
        // (minus 20000, plus 100), so 24 months are read. For a December end month this gives
        // month 13. As a number that still sorts between that December and the following January,
        // so the filter works the same.
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", twoYearsAgoStart, end);
        // Subtracting bizdate % 100 drops the day, giving one group per month. Descending order
        // with top(24) keeps at most the 24 latest months.
        try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(algoKey,
                SSC_CREDITBOARDDATA,
                selFields1,
                new QFilter[]{sscidFil, bizDateFil},
                null);
             DataSet dataSet1_1 = dataSet1.select(new String[]{"taskcompletednum", "bizdate-bizdate%100 monthofyear"})
                     .groupBy(new String[]{"monthofyear"})
                     .sum("taskcompletednum")
                     .finish()
                     .orderBy(new String[]{"monthofyear desc"})
                     .top(24);) {

            for (Row row : dataSet1_1) {
                Integer monthofyear = row.getInteger("monthofyear");
                //数据所在的年份
                int year = monthofyear / 10000;
                //数据所在的月份
                int month = monthofyear % 10000 / 100;
                // Months below 10 get a leading zero so the labels match the format built by
                // getMixedLineAndBarXAxis.
                String separator = (month / 10) == 0 ? "-0" : "-";
                //当前年份该月份的索引值
                int idx = xAxisData.indexOf(year + separator + month);
                //下一年当前月份索引值
                int nextYearIdx = xAxisData.indexOf(year + 1 + separator + month);
                // A month inside the current twelve goes to its own slot. Otherwise, if the same
                // month one year later is on the axis, the value lands at that index in the
                // prior-year series. With an axis ending at Y-06, month (Y-1)-06 is not on it but
                // Y-06 is, so it fills the last prior-year slot.
                if (idx >= 0) {
                    data0_1.set(idx, row.getInteger("taskcompletednum"));
                } else if (nextYearIdx >= 0) {
                    data1_1.set(nextYearIdx, row.getInteger("taskcompletednum"));
                }
            }
        }

        // Counts distinct tasks with deductions per month. Grouping by month and taskid removes
        // repeated entries of a task, and the next grouping counts the remaining rows.
        String selFields2 = "bizdate,entry.taskid taskid";
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        try (DataSet dataSet2 = QueryServiceHelper.queryDataSet(algoKey,
                SSC_CREDITBOARDDATA,
                selFields2,
                new QFilter[]{sscidFil, bizDateFil, entryIdFil},
                null);
             DataSet dataSet2_2 = dataSet2.select(new String[]{"bizdate-bizdate%100 monthofyear", "taskid"})
                     .groupBy(new String[]{"monthofyear", "taskid"})
                     .finish();
             DataSet dataSet2_3 = dataSet2_2.groupBy(new String[]{"monthofyear"})
                     .count("tasksubscorenum")
                     .finish()
                     .orderBy(new String[]{"monthofyear desc"})
                     .top(24);
        ) {
            // Uses the same slotting as the completed counts above, so a month's deduction count
            // and completed count always share an index.
            for (Row row : dataSet2_3) {
                Integer monthofyear = row.getInteger("monthofyear");
                int year = monthofyear / 10000;
                int month = monthofyear % 10000 / 100;
                String separator = (month / 10) == 0 ? "-0" : "-";
                int idx = xAxisData.indexOf(year + separator + month);
                int nextYearIdx = xAxisData.indexOf(year + 1 + separator + month);
                if (idx >= 0) {
                    data0_2.set(idx, row.getInteger("tasksubscorenum"));
                } else if (nextYearIdx >= 0) {
                    data1_2.set(nextYearIdx, row.getInteger("tasksubscorenum"));
                }
            }
        }
        // data0 receives the current-period rates and data1 the prior-period rates. data0 also
        // backs the trend series.
        calPercent(data0, data0_1, data0_2);
        calPercent(data1, data1_1, data1_2);

        lineBar.setSeriesData(dataItems);
        dataResult.setSubScoreTendency(lineBar);
    }

    /**
     * 混合柱状图 x坐标轴的数据
     *
     * @param end 结束月份
     * @return 返回x坐标轴集合
     */
    private static List<String> getMixedLineAndBarXAxis(int end) {
        // Fills the array from the end: slot 11 is the end month, and each step moves back one
        // month, wrapping from January to December of the year before. An end month 2 of year Y
        // gives Y-02 last and (Y-1)-03 first.
        String[] xAxisData = new String[12];
        int year = end / 10000;

        int month = end % 10000 / 100;
        for (int i = 11; i >= 0; i--) {
            if ((month / 10) == 0) {
                xAxisData[i] = year + "-0" + month;
            } else {
                xAxisData[i] = year + "-" + month;
            }
            if (--month < 1) {
                --year;
                month = 12;
            }
        }
        return new ArrayList<>(Arrays.asList(xAxisData));
    }

    /**
     * Sets each slot of data0 to data2 over data1 as a whole percentage. The ratio is rounded to
     * two decimals first, so 3 of 7 gives 0.43 and then 43. A slot with no completed tasks gets 0.
     * data1 and data2 need at least as many elements as data0.
     */
    private static void calPercent(List<Integer> data0, List<Integer> data1, List<Integer> data2) {
        int size = data0.size();
        for (int i = 0; i < size; i++) {
            BigDecimal tcn = BigDecimal.valueOf(data1.get(i));
            BigDecimal tssn = BigDecimal.valueOf(data2.get(i));
            BigDecimal percent;
            if (tcn.compareTo(BigDecimal.ZERO) == 0) {
                percent = BigDecimal.ZERO;
            } else {
                percent = tssn.divide(tcn, 2, RoundingMode.HALF_UP)
                        .multiply(BigDecimal.valueOf(100));
            }
            data0.set(i, percent.intValue());
        }
    }

    /**
     * 信用看板数据 信用扣分原因分析
     *
     * @param dataResult 查询返回数据
     * @param sscid      共享中心
     * @param start      开始月份
     * @param end        结束月份
     */
    private static void setSubScoreCauseAnalyze(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        NestedPies np = new NestedPies();
        List<NestedPiesData> inner = new ArrayList<>(4);

        String algoKey = CreditServiceHelper.class + ".setSubScoreCauseAnalyze()";
        String selFields = "entry.subscore subscore,entry.subscoretype subscoretype";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        // Deductions are summed per deduction type. The copy lets the grouped rows be read twice:
        // once for the total and once for the shares.
        try (DataSet subScoreSet = QueryServiceHelper.queryDataSet(algoKey,
                SSC_CREDITBOARDDATA,
                selFields,
                new QFilter[]{sscidFil, bizDateFil, entryIdFil},
                null);
             DataSet dataSet1 = subScoreSet.groupBy(new String[]{"subscoretype"})
                     .sum("subscore")
                     .finish();
             DataSet dataSet2 = dataSet1.copy();) {

            // Null sums are skipped, so the total covers only types that have a value. It is
            // stored on the result for the bill-type chart.
            BigDecimal totalScore = BigDecimal.ZERO;
            for (Row row : dataSet1) {
                BigDecimal subScore = row.getBigDecimal("subscore");
                if (subScore != null) {
                    totalScore = totalScore.add(subScore);
                }
            }
            dataResult.setTotalSubScore(totalScore);

            for (Row row : dataSet2) {
                BigDecimal subScore = row.getBigDecimal("subscore");
                if (subScore == null) {
                    continue;
                }
                BigDecimal percent;
                if (totalScore.compareTo(BigDecimal.ZERO) == 0) {
                    percent = BigDecimal.ZERO;
                } else {
                    // Shares use two decimals of the ratio, so each is a whole percent: 30 of 120
                    // gives 25. A zero total gives 0 for every type.
                    percent = subScore.divide(totalScore, 2, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100)).stripTrailingZeros();
                }
                NestedPiesData npData = new NestedPiesData();
                CreditModifySourceEnum source = CreditModifySourceEnum.getSource(row.getString("subscoretype"));
                // A type code unknown to CreditModifySourceEnum still adds an entry, but with no
                // name or value set.
                if (source != null) {
                    npData.setName(source.getName());
                    npData.setValue(percent);
                }
                inner.add(npData);
            }
        }
        np.setInner(inner);
        dataResult.setCreditSubCauseAnalyze(np);
    }

    /**
     * 信用看板数据 员工信用积分预警
     *
     * @param dataResult 查询返回数据
     * @param sscid      共享中心
     * @param start      开始月份
     * @param end        结束月份
     */
    private static void setEmpoyeeScoreWarn(CreditBoardDataResult dataResult, Long sscid, int start, int end) {
        List<EmpoyeeCreditSubScore> empoyeeScoreWarn = new ArrayList<>(10);
        String algoKey = CreditServiceHelper.class + ".setEmpoyeeScoreWarn()";
        String selFields = "entry.user.number usernum,entry.user.name username," +
                "entry.company.name company,entry.subscore subscore";
        QFilter sscidFil = new QFilter("sscid", "=", sscid);
        QFilter bizDateFil = QFilter.of("bizdate >= ? and bizdate <= ?", start, end);
        QFilter entryIdFil = QFilter.isNotNull("entry.id");
        // Sums deductions per user number, user name and company name, and keeps the ten highest.
        // The same user under two company names therefore appears twice.
        try (
                DataSet userSubScore = QueryServiceHelper.queryDataSet(algoKey,
                        SSC_CREDITBOARDDATA,
                        selFields,
                        new QFilter[]{sscidFil, bizDateFil, entryIdFil},
                        null);
                DataSet resultSet = userSubScore.groupBy(new String[]{"usernum", "username", "company"})
                        .sum("subscore")
                        .finish()
                        .orderBy(new String[]{"subscore desc"})
                        .top(10);
        ) {
            // Ranks follow the descending order, starting at 1 for the user with the most deducted
            // points.
            int i = 1;
            for (Row row : resultSet) {
                EmpoyeeCreditSubScore empoyee = new EmpoyeeCreditSubScore();
                empoyee.setRank(i);
                empoyee.setNumber(row.getString("usernum"));
                empoyee.setName(row.getString("username"));
                empoyee.setCompany(row.getString("company"));
                empoyee.setTotalSubScore(row.getInteger("subscore"));
                empoyeeScoreWarn.add(empoyee);
                ++i;
            }
            dataResult.setEmpoyeeScoreWarn(empoyeeScoreWarn);
        }
    }

    /**
     * 信用看板数据 共享公司信用积分预警
     *
     * @param dataResult 查询返回数据
     * @param sscid      共享中心
     */
    private static void setOrgAvgScore(CreditBoardDataResult dataResult, Long sscid) {
        List<OrgAvgCredit> orgAvgCreditList = new ArrayList<>(10);
        String algoKey = CreditServiceHelper.class + ".setOrgAvgScore()";
        String selFields = "company.name company,avgscore";
        // The orgs to show come from OrgRelationQueryHelper. When there are none, an empty list is
        // set and no query runs.
        Set<Long> showOrg = new HashSet<>(OrgRelationQueryHelper.getFromOrgList(sscid, false));

        if (showOrg.isEmpty()) {
            dataResult.setCompanyScoreWarn(orgAvgCreditList);
            return;
        }
        QFilter[] filter = {new QFilter("company", "in", showOrg)};
        // Reads the average score table for those companies, lowest average first and capped at
        // ten rows, so rank 1 is the company with the lowest average. Averages are rounded half up
        // to whole numbers.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                SSC_CREDITBOARDAVGSCORE, selFields,
                filter, "avgscore asc", 10);) {

            int i = 1;
            for (Row row : dataSet) {
                OrgAvgCredit instance = new OrgAvgCredit();
                instance.setRank(i);
                instance.setCompany(row.getString("company"));
                BigDecimal avgScore = row.getBigDecimal("avgscore");
                instance.setAvgScore(avgScore.setScale(0, RoundingMode.HALF_UP).intValue());
                orgAvgCreditList.add(instance);
                i++;
            }
        }
        dataResult.setCompanyScoreWarn(orgAvgCreditList);
    }

    /**
     * 收集委托到所选共享中心的核算组织对应的公司形态行政组织
     *
     * @param sscId   共享中心id
     * @param showOrg 需要展示的共享公司集合
     */

    public static void collectAllShowOrg(Long sscId, Set<Long> showOrg) {
        // Adds to showOrg, which the caller owns; existing entries are kept and nothing is removed
        // from it. Every step logs its elapsed time.
        long start = System.currentTimeMillis();
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(sscId);
        param.setToViewType("12");
        param.setFromViewType("10");
        param.setDirectViewType("fromorg");
        param.setIncludeSelf(false);
        // Related orgs are read with from view "10", to view "12" and direction fromorg, excluding
        // the center itself. When none come back, nothing is added and only the total time is
        // logged.
        List<Long> fromAccountOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        long process1 = System.currentTimeMillis();
        log.info("1信用看板公司平均信用分指标查询委托共享中心的核算组织耗时：" + (process1 - start) + "。");
        if (fromAccountOrgIds != null && fromAccountOrgIds.size() > 0) {
            log.info("信用看板委托到共享中心：" + "[" + sscId + "]" + "的核算组织ID集合：" + fromAccountOrgIds);
            //核算组织分配的行政组织
            Set<Long> adminOrgIds = new HashSet<>(16);

            // Orgs returned by getAdminOrgRelation for those ids are added as candidates without
            // further filtering.
            List<Long> allotAdminOrgList = OrgUnitServiceHelper.getAdminOrgRelation(fromAccountOrgIds, true);
            long process2 = System.currentTimeMillis();
            log.info("2信用看板公司平均信用分指标查询核算组织分配的行政组织耗时：" + (process2 - process1) + "。");
            log.info("信用看板核算组织分配的行政组织：" + allotAdminOrgList);
            adminOrgIds.addAll(allotAdminOrgList);

            /**
             * 共享中心 共享公司[核算组织] <-  行政组织（组织兼有分配核算组织，核算组织兼有行政组织）
             * 共享公司[核算组织] <-  行政组织（组织兼有分配核算组织，但核算组织未兼有行政组织） 1类 ： 核算组织与行政组织负责的业务单位相同
             */

            //核算组织兼有行政组织职能的行政组织
            List<Long> hasAdminOrgIdList = OrgUnitServiceHelper.filterOrgDuty(fromAccountOrgIds, "01");
            process1 = System.currentTimeMillis();
            log.info("3信用看板公司平均信用分指标过滤核算组织拥有行政组织职能耗时：" + (process1 - process2) + "。");
            // Only related orgs that also carry duty "01" are expanded further. These ids are
            // themselves added as candidates at the end of this branch.
            if (!hasAdminOrgIdList.isEmpty()) {

                // This subordinate list is pruned in two rounds below, and whatever survives joins
                // the candidates.
                List<Long> allSubAdminOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs("01", hasAdminOrgIdList, false);
                process2 = System.currentTimeMillis();
                log.info("4信用看板公司平均信用分指标查询行政组织职能的核算组织所有下级行政组织耗时：" + (process2 - process1) + "。");
                // getOrgStructure runs on the shared pool while the relation and duty lookups
                // below run on this thread. Its result is awaited only if some subordinate also
                // has duty "10".
                // The pool reads its own copy, since the list is pruned below meanwhile.
                List<Long> structureOrgList = new ArrayList<>(allSubAdminOrgList);
                Future<Map<Long, List<Long>>> orgStructureMapFuture = threadPool.submit(new Callable<Map<Long, List<Long>>>() {
                    @Override
                    public Map<Long, List<Long>> call() {
                        return getOrgStructure("01", structureOrgList);
                    }
                });

                //查询allSubAdminOrgList行政组织对应的分配业务单元
                Map<Long, Set<Long>> orgMap = OrgUnitServiceHelper.getAdminOrgRelationMap(allSubAdminOrgList, false);
                process1 = System.currentTimeMillis();
                log.info("5信用看板公司平均信用分指标查询行政组织对应的分配业务单元耗时：" + (process1 - process2) + "。");
                // The units mapped to any subordinate are pooled so the duty "10" filter runs once
                // rather than per subordinate.
                Set<Long> orgSet = new HashSet<>(16);
                for (Map.Entry<Long, Set<Long>> entry : orgMap.entrySet()) {
                    orgSet.addAll(entry.getValue());
                }
                List<Long> accountingList = OrgUnitServiceHelper.filterOrgDuty(new ArrayList<>(orgSet), "10");
                process2 = System.currentTimeMillis();
                log.info("6信用看板公司平均信用分指标分配业务单元过滤核算组织职能耗时：" + (process2 - process1) + "。");
                // First round: a subordinate mapped to at least one unit with duty "10" is
                // dropped. entry.getKey() is a Long, so remove(Object) is called rather than
                // removal by index.
                for (Map.Entry<Long, Set<Long>> entry : orgMap.entrySet()) {
                    for (Long id : entry.getValue()) {
                        if (accountingList.contains(id)) {
                            allSubAdminOrgList.remove(entry.getKey());
                            break;
                        }
                    }
                }

                // Second round: subordinates that carry duty "10" themselves are removed, together
                // with every descendant found in the structure map.
                accountingList = OrgUnitServiceHelper.filterOrgDuty(allSubAdminOrgList, "10");
                process1 = System.currentTimeMillis();
                log.info("7信用看板公司平均信用分指标过滤行政组织拥有核算组织职能耗时：" + (process1 - process2) + "。");
                if (accountingList != null && !accountingList.isEmpty()) {
                    Map<Long, List<Long>> orgStructureMap = null;
                    try {
                        // Blocks on the structure lookup only here; when no subordinate has duty
                        // "10" the result is never read. If the lookup throws, the exception is
                        // swallowed and descendants stay, but the duty "10" subordinates are still
                        // removed below.
                        orgStructureMap = orgStructureMapFuture.get();
                        process2 = System.currentTimeMillis();
                        log.info("7.5信用看板公司平均信用分指标查找组织结构再等待时间：" + (process2 - process1) + "。");
                        process1 = System.currentTimeMillis();
                        for (Long id : accountingList) {
                            List<Long> idList = orgStructureMap.get(id);
                            if (idList != null) {
                                allSubAdminOrgList.removeAll(idList);
                            }
                        }

                    } catch (Exception ignored) {
                    }
                    //移除核算组织及核算组织映射过的行政组织
                    allSubAdminOrgList.removeAll(accountingList);
                }
                adminOrgIds.addAll(allSubAdminOrgList);
                adminOrgIds.addAll(hasAdminOrgIdList);
            }
            // addCompany keeps only candidates whose org pattern is in its company list and adds
            // those to showOrg.
            if (!adminOrgIds.isEmpty()) {
                //查询行政组织为公司形态的行政组织
                addCompany(adminOrgIds, showOrg);
                process2 = System.currentTimeMillis();
                log.info("8信用看板公司平均信用分指标查询行政组织为公司形态的行政组织耗时：" + (process2 - process1) + "。");

            }
        }
        long end = System.currentTimeMillis();
        log.info("9信用看板公司平均信用分指标总耗时：" + (end - start) + "。");
    }


    /**
     * @param viewSchemaNumber 组织视图编码
     * @param orgIds           需要获取组织结构的id
     * @return 上级组织id与其下级组织id集合的映射
     */
    private static Map<Long, List<Long>> getOrgStructure(String viewSchemaNumber, Collection<Long> orgIds) {
        long start = System.currentTimeMillis();
        // Maps each given org to the given orgs below it in the view; ancestors outside orgIds are
        // ignored. No ids, or no view with that number, gives an empty map.
        if (orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter numberFilter = new QFilter("number", "=", viewSchemaNumber);
        QFilter[] filters = new QFilter[]{numberFilter};
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id", filters);
        if (viewObj == null) {
            return new HashMap<>(0);
        }

        // Frozen structure rows and disabled orgs are excluded, so they neither appear as
        // descendants nor collect any.
        QFilter filter = new QFilter("view", "=", viewObj.getLong("id"))
                .and("org", "in", orgIds)
                .and("isfreeze", "=", Boolean.FALSE)
                .and("org.enable", "=", Boolean.TRUE);

        Map<Object, DynamicObject> orgStructureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                "id,org,longnumber", filter.toArray());
        Map<Long, List<Long>> resultMap = new HashMap<>(orgStructureMap.size());
        Map<String, DynamicObject> orgStructureNumMap = new HashMap<>(orgStructureMap.size());
        // Rows are indexed by org number because longnumber refers to orgs by number.
        orgStructureMap.forEach((key, value) -> orgStructureNumMap.put(value.getDynamicObject("org").getString("number"), value));

        for (Map.Entry<Object, DynamicObject> entry : orgStructureMap.entrySet()) {
            long orgId = entry.getValue().getLong("org_id");
            String longNumber = entry.getValue().getString("longnumber");
            // longnumber is split on "!", and the loop skips its last element. Each earlier number
            // that matches a loaded org gets this org added to its list. With "A!B!C" for org C, C
            // is added under A and B when both were loaded.
            String[] numberArr = longNumber.split("!");
            for (int i = 0; i < numberArr.length - 1; i++) {
                DynamicObject orgStructureDyo = orgStructureNumMap.get(numberArr[i]);
                if (orgStructureDyo != null) {
                    resultMap.computeIfAbsent(orgStructureDyo.getLong("org_id"), p -> new ArrayList<>(10))
                            .add(orgId);
                }
            }
        }
        long end = System.currentTimeMillis();
        log.info("4.5信用看板公司平均信用分指标查找对应组织结构耗时：" + (end - start) + "。");
        return resultMap;
    }

    //非共享中心行政组织处理
    private static void adminOrgShow(Collection<Long> adminOrgList, Set<Long> showOrg, List<Long> fromAccountOrgIds) {
        // Company-pattern orgs among the input are added first. Department-pattern orgs then lead
        // to their direct superiors in view "01"; when none are found, the method stops here.
        addCompany(adminOrgList, showOrg);
        List<Long> deptOrgList = getDeptOrgList(adminOrgList);

        Map<Long, Long> directSuperiorOrgMap = OrgUnitServiceHelper.getDirectSuperiorOrg("01", deptOrgList);

        if (directSuperiorOrgMap == null || directSuperiorOrgMap.isEmpty()) {
            return;
        }
        List<Long> supAdminOrgList = new ArrayList<>(directSuperiorOrgMap.values());
        OrgRelationParam param1 = new OrgRelationParam();
        param1.setOrgIds(supAdminOrgList);
        param1.setToViewType("10");
        param1.setFromViewType("01");
        param1.setDirectViewType("toorg");
        param1.setIncludeSelf(false);
        // Orgs related to those superiors are read from view "01" to view "10" in the toorg
        // direction.
        List<Long> accountOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param1);
        Map<Long, List<Long>> allSubordinateOrgMap = OrgUnitServiceHelper.getAllSubordinateOrgMap("01", accountOrgIds, false);

        // For each related org that is also in fromAccountOrgIds, the first subordinate that is
        // one of the superiors is added to showOrg, so each related org contributes at most one.
        for (Map.Entry<Long, List<Long>> entry : allSubordinateOrgMap.entrySet()) {
            if (!fromAccountOrgIds.contains(entry.getKey())) {
                continue;
            }
            for (Long id : entry.getValue()) {
                if (supAdminOrgList.contains(id)) {
                    showOrg.add(id);
                    break;
                }
            }

        }
    }

    /**
     * 筛选出公司形态的行政组织加入共享组织集合
     *
     * @param ids     行政组织id集合
     * @param showOrg 共享组织
     */
    private static void addCompany(Collection<Long> ids, Set<Long> showOrg) {
        // Keeps only ids of bos_adminorg rows whose orgpattern is one of the listed values. Keys
        // come back as Object and are converted through their string form.
        QFilter filter = new QFilter("id", "in", ids)
                .and("orgpattern", "in", new Long[]{1L, 2L, 6L, 7L, 8L});
        List<Object> orgCompanyTypeList = QueryServiceHelper.queryPrimaryKeys("bos_adminorg",
                filter.toArray(), null, -1);
        orgCompanyTypeList.stream().map(id -> Long.parseLong(String.valueOf(id))).forEach(showOrg::add);
    }

    /**
     * 筛选出部门形态的行政组织id
     *
     * @param ids 组织机构id集合
     */
    private static List<Long> getDeptOrgList(Collection<Long> ids) {
        // Runs the same query as addCompany with a different pattern list, and returns the
        // matching ids as a list sized to the result.
        QFilter filter = new QFilter("id", "in", ids)
                .and("orgpattern", "in", new Long[]{1733414559324166144L, 3L, 4L});
        List<Object> orgDeptTypeList = QueryServiceHelper.queryPrimaryKeys("bos_adminorg",
                filter.toArray(), null, -1);

        return orgDeptTypeList.stream().map(id -> Long.parseLong(String.valueOf(id)))
                .collect(Collectors.toCollection(() -> new ArrayList<>(orgDeptTypeList.size())));
    }

    /**
     * Reads the fircm_creditarg rows that are enabled and not in status 'D', and returns their
     * bill numbers. Several rows for one bill give a single entry, and no rows give an empty set.
     */
    public static Set<String> queryEnableFircmCreditArg() {

        QFilter commonFilter = new QFilter("status", "!=", 'D');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter[] filters = new QFilter[]{commonFilter, enableFilter};
        DynamicObject[] creditArgDyns = BusinessDataServiceHelper.load("fircm_creditarg", "bizbill", filters);
        if (creditArgDyns == null || creditArgDyns.length == 0) {
            return new HashSet<>();
        } else {
            return Arrays.stream(creditArgDyns)
                    .map(creditArg -> creditArg.getString("bizbill.number"))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Maps the bill number of each enabled, non-'D' credit argument to its appobj value.
     * Collectors.toMap throws IllegalStateException when two rows share a bill number, and
     * NullPointerException on a null appobj.
     */
    public static Map<String, String> queryAllEnableCreditAppObj() {
        QFilter commonFilter = new QFilter("status", "!=", 'D');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter[] filters = new QFilter[]{commonFilter, enableFilter};
        DynamicObject[] creditArgDyns = BusinessDataServiceHelper.load("fircm_creditarg", "bizbill,appobj", filters);
        if (creditArgDyns == null || creditArgDyns.length == 0) {
            return new HashMap<>();
        } else {
            return Arrays.stream(creditArgDyns)
                    .collect(Collectors.toMap(
                            creditArg ->
                                    creditArg.getString("bizbill.number"),
                            creditArg ->
                                    creditArg.getString("appobj")));
        }
    }

    /**
     * Loads the bills of billType whose ids are in billIds, reading only the appObj reference and
     * the id. Each bill id maps to the referenced object's id, or to -1 when the reference is
     * empty. Ids that are not numbers are skipped, and bills that are not found are absent from
     * the map.
     */
    public static Map<Long, Long> batchQueryAppObjIds(String billType, Set<String> billIds, String appObj) {

        String selectProperties = appObj + ",id";
        Map<Long, Long> userIdMap = new HashMap<>();
        Set<Long> billIdSet = transferBillIds(billIds);
        DynamicObject[] bizObjs = BusinessDataServiceHelper.load(billType, selectProperties, new QFilter[]{new QFilter("id", "in", billIdSet)});

        if (bizObjs == null || bizObjs.length == 0) {
            return new HashMap<>();
        } else {
            for (DynamicObject obj : bizObjs) {
                Long billId = obj.getLong("id");
                DynamicObject userObj = obj.getDynamicObject(appObj);
                if (userObj == null) {
                    userIdMap.put(billId, -1L);
                } else {
                    Long userId = userObj.getLong("id");
                    userIdMap.put(billId, userId);
                }
            }
            return userIdMap;
        }

    }

    /**
     * Parses each string id; one that is not a long is logged and left out, so the result can be
     * smaller than the input.
     */
    private static Set<Long> transferBillIds(Set<String> billIds) {
        Set<Long> billIdSet = new HashSet<>();
        for (String billId : billIds) {
            try {
                billIdSet.add(Long.parseLong(billId));
            } catch (NumberFormatException e) {
                log.error("transfer billId error,only support long type billId:" + billId);
            }
        }
        return billIdSet;
    }
}
