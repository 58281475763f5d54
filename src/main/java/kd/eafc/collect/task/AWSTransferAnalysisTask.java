/*
 * Processes one transfer batch, found by the batchNum in the task parameter map. It copies the
 * batch's zip package from the attachment file service and uploads every entry, recording each as
 * an fpy_aws_transfer_file row. It parses the two XML index files in the package and creates one
 * fpy_aws_transfer_dir row per archived item in the catalogue. The parameter map is the shared
 * state: execute adds acceptId, arcOrg, bookType, businessTypeSet and cusRelaListMap before
 * calling analysis, so that call must come last. Each business type then gets its own pool that
 * analyses pending dir rows page by page, and the batch and acceptance records are marked finished
 * or failed.
 */
package kd.eafc.collect.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.service.transfer.aws.AnalysisServiceFactory;
import kd.eafc.collect.servicehelper.OrgBookTypeMappingHelper;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.collect.util.XmlToMapConverter;
import kd.eafc.common.constant.collect.FpyAwsTransferConstant;
import kd.eafc.common.constant.collect.FpyAwsTransferDirConstant;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * Pools created during one execute call stay in businessTypeExecutors until its finally block
 * shuts them down.
 */
public class AWSTransferAnalysisTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AWSTransferAnalysisTask.class);

    /**
     * Used to read the incoming package, to store each extracted entry, and later in getFileData
     * to read those stored entries back.
     */
    private final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * One executor per 分类代码 value, created lazily by createBusinessTypeExecutor; each pool runs
     * both the outer task for its type and the per-row analysis futures that task creates.
     */
    private final Map<String, ExecutorService> businessTypeExecutors = new ConcurrentHashMap<>();

    /**
     * Picks the analysis implementation for a business type code, once per dir row.
     */
    private final AnalysisServiceFactory analysisServiceFactory = new AnalysisServiceFactory();


    /**
     * Returns without touching any status if either the batch or its acceptance record is missing;
     * after both are found, any exception is caught and written to both records as a failure.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("开始执行AWS移交解析任务,批次号:{}", map.get("batchNum"));

        // 查询移交批次记录
        String batchNum = (String) map.get("batchNum");
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle("fpy_aws_transfer", new QFilter[]{
                new QFilter("fpy_batchnum", "=", batchNum)
        });
        if (transfer == null) {
            LOGGER.info("移交批次记录不存在:{}", batchNum);
            return;
        }
        // 查询移交接收记录
        DynamicObject accept = BusinessDataServiceHelper.loadSingle("eafc_handoveraccept",
                new QFilter[]{
                        new QFilter("lot", "=", batchNum)
                }
        );
        if (accept == null) {
            LOGGER.info("移交接收记录不存在:{}", batchNum);
            return;
        }
        // Stored before the try so the per-row analysis calls, which each get a copy of map, can
        // see it.
        map.put("acceptId", accept.get("id"));
        try {
            // 解析压缩包文件
            String fileUrl = transfer.getString("fpy_fileurl");
            // Throwing a plain Exception routes into the catch block, which saves the message as
            // the description on both records.
            if (!fileService.exists(fileUrl)) {
                throw new Exception("移交包文件不存在:" + fileUrl);
            }
            // ZipFile needs a local File, so the stored package is first copied to a temp file.
            File file = getFile(fileUrl);
            if (file == null) {
                throw new Exception("根据文件地址获取不到文件:" + fileUrl);
            }
            // Replaced by the parsed content when the matching entry is found; if several entries
            // match, the last one read wins.
            Map<String, Object> descXmlMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, Object> categoryXmlMap = Maps.newHashMapWithExpectedSize(16);
            List<DynamicObject> fileObjList = Lists.newArrayListWithExpectedSize(16);
            // Entry names are decoded as GBK, and the decoded names are what gets recorded in
            // fpy_zipfilepath and matched later.
            try (
                    ZipFile zipFile = new ZipFile(file, Charset.forName("GBK"));
            ) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Both index files are matched by name suffix in any folder of the zip, and
                    // they are still uploaded below like every other entry.
                    if (entry.getName().endsWith("说明文件.xml")) {
                        try (InputStream inputStream = zipFile.getInputStream(entry)) {
                            descXmlMap = XmlToMapConverter.xmlToMap(inputStream);
                        }
                    } else if (entry.getName().endsWith("目录文件.xml")) {
                        try (InputStream inputStream = zipFile.getInputStream(entry)) {
                            categoryXmlMap = XmlToMapConverter.xmlToMap(inputStream);
                        }
                    }
                    // 保存文件
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        String fileName = FilenameUtils.getName(entry.getName());
                        // The upload target uses only the base name, while fpy_zipfilepath keeps
                        // the full entry path, which is what getFileData matches against;
                        // fpy_filepath stores the path returned by upload.
                        String filePath = EafcUtil.getInvoiceDir("aws_transfer") + fileName;

                        FileItem fileItem = new FileItem(fileName, filePath, inputStream);
                        String upload = fileService.upload(fileItem);

                        DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("fpy_aws_transfer_file");
                        fileObj.set("fpy_batchnum", batchNum);
                        fileObj.set("fpy_zipfilepath", entry.getName());
                        fileObj.set("fpy_filepath", upload);
                        fileObj.set("fpy_filetype", FilenameUtils.getExtension(entry.getName()));
                        fileObjList.add(fileObj);
                        // Saves in batches of 1000 to bound memory; for example 2,350 entries give
                        // two saves inside the loop and one of 350 after it.
                        if (fileObjList.size() == 1000) {
                            SaveServiceHelper.save(fileObjList.toArray(new DynamicObject[0]));
                            fileObjList.clear();
                        }
                    }
                }
            } finally {
                file.delete();
            }
            // Flushes the remainder, which must be saved before the catalogue loop because
            // getFileData queries these rows.
            if (fileObjList.size() > 0) {
                SaveServiceHelper.save(fileObjList.toArray(new DynamicObject[0]));
            }

            // 解析目录文件结构
            List<Map<String, Object>> categoryMapList = MapPathQuery.getListByPath(categoryXmlMap, "归档文件");
            if (categoryMapList.size() == 0) {
                throw new Exception("目录文件中不存在归档文件");
            }
            String orgNo = MapPathQuery.getValueByPath(categoryMapList.get(0), "账簿编码");
            if (StringUtil.isBlank(orgNo)) {
                throw new Exception("归档组织为空");
            }
            // convertOrgAndBookType works on the map in place: the mapped accountBookNo and the
            // institutionIssuesNo and institutionIssuesName it sets are read back from the same
            // map.
            Map<String, Object> mappingParam = Maps.newHashMapWithExpectedSize(4);
            mappingParam.put("accountBookNo", orgNo);
            OrgBookTypeMappingHelper.convertOrgAndBookType(mappingParam);
            String targetOrgNo = (String) mappingParam.get("accountBookNo");
            String targetIssuesNo = (String) mappingParam.get("institutionIssuesNo");
            String targetIssuesName = (String) mappingParam.get("institutionIssuesName");
            // Only an enabled archive organisation whose number equals the mapped code is
            // accepted.
            DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle("eafc_arc_org", new QFilter[]{
                    new QFilter("number", "=", targetOrgNo),
                    new QFilter("enable", "=", EafcArcOrgConstant.Enable.VAR_1.getValue())
            });
            if (arcOrg == null) {
                throw new Exception("归档组织不存在或被禁用:" + targetOrgNo);
            }
            // arcOrg and bookType travel to the analysis services through map.
            map.put("arcOrg", arcOrg);
            map.put("bookType", BookTypeUtil.getBookType(targetOrgNo, targetIssuesNo, targetIssuesName));

            // 保存移交批次表
            transfer.set("fpy_number", MapPathQuery.getValueByPath(descXmlMap, "载体编号"));
            transfer.set("fpy_type", MapPathQuery.getValueByPath(descXmlMap, "载体类型"));
            transfer.set("fpy_generationtime", MapPathQuery.getValueByPath(descXmlMap, "制作时间"));
            transfer.set("fpy_filesize", MapPathQuery.getValueByPath(descXmlMap, "文件容量"));
            transfer.set("fpy_companyname", MapPathQuery.getValueByPath(descXmlMap, "立档单位名称"));
            transfer.set("fpy_year", MapPathQuery.getValueByPath(descXmlMap, "年度"));
            transfer.set("fpy_filecount", MapPathQuery.getValueByPath(descXmlMap, "归档文件数量"));
            transfer.set("fpy_archivetype", MapPathQuery.getValueByPath(descXmlMap, "归档类型"));
            transfer.set("fpy_startseq", MapPathQuery.getValueByPath(descXmlMap, "起始件号"));
            transfer.set("fpy_endseq", MapPathQuery.getValueByPath(descXmlMap, "截至件号"));
            transfer.set("fpy_systemname", MapPathQuery.getValueByPath(descXmlMap, "信息系统名称"));
            transfer.set("fpy_modifydate", new Date());
            // Saved before the dir rows are built, so these header fields stay stored even if a
            // later step fails; the catch block then changes only status and description.
            SaveServiceHelper.update(new DynamicObject[]{transfer});
            LOGGER.info("结束更新移交批次表");
            // 更新移交接收表归档组织
            accept.set("arc_org", arcOrg);
            SaveServiceHelper.update(new DynamicObject[]{accept});

            // 保存移交目录文件表
            List<DynamicObject> transferDirList = Lists.newArrayListWithExpectedSize(categoryMapList.size());
            Set<String> businessTypeSet = Sets.newHashSetWithExpectedSize(8);
            for (Map<String, Object> categoryMap : categoryMapList) {
                DynamicObject transferDir = BusinessDataServiceHelper.newDynamicObject("fpy_aws_transfer_dir");
                transferDir.set("fpy_batchnum", batchNum);
                // Every new row starts at VAR_A, the status startAnalysis filters on to find rows
                // still to be analysed.
                transferDir.set("fpy_billstatus", FpyAwsTransferDirConstant.FpyBillstatus.VAR_A.getValue());
                transferDir.set("fpy_archivenum", MapPathQuery.getValueByPath(categoryMap, "档号"));
                transferDir.set("fpy_companyname", MapPathQuery.getValueByPath(categoryMap, "立档单位名称"));
                transferDir.set("fpy_dutyuser", MapPathQuery.getValueByPath(categoryMap, "责任者"));
                transferDir.set("fpy_businesstype", MapPathQuery.getValueByPath(categoryMap, "分类代码"));
                transferDir.set("fpy_businesstypedesc", MapPathQuery.getValueByPath(categoryMap, "分类描述"));
                transferDir.set("fpy_filesign", MapPathQuery.getValueByPath(categoryMap, "题名"));
                transferDir.set("fpy_filecode", MapPathQuery.getValueByPath(categoryMap, "文件编号"));
                transferDir.set("fpy_generationtime", MapPathQuery.getValueByPath(categoryMap, "成文日期"));
                transferDir.set("fpy_pagecount", MapPathQuery.getValueByPath(categoryMap, "页数"));
                transferDir.set("fpy_year", MapPathQuery.getValueByPath(categoryMap, "年度"));
                transferDir.set("fpy_month", MapPathQuery.getValueByPath(categoryMap, "月度"));
                transferDir.set("fpy_encrypttype", MapPathQuery.getValueByPath(categoryMap, "密级"));
                transferDir.set("fpy_storageperiod", MapPathQuery.getValueByPath(categoryMap, "保管期限"));
                transferDir.set("fpy_cusbilltypecode", MapPathQuery.getValueByPath(categoryMap, "业务单据编码"));
                // Holds the matching business XML element serialized to Base64, or null when no
                // stored XML under the item's 文件路径 contains a node with this item's ID.
                transferDir.set("fpy_data_tag", getFileData(
                        batchNum,
                        MapPathQuery.getValueByPath(categoryMap, "分类代码"),
                        MapPathQuery.getValueByPath(categoryMap, "文件路径"),
                        MapPathQuery.getValueByPath(categoryMap, "ID")
                ));
                transferDirList.add(transferDir);
                // Collects the distinct 分类代码 values; each one becomes one pool and one analysis
                // task.
                businessTypeSet.add(MapPathQuery.getValueByPath(categoryMap, "分类代码"));
                if (transferDirList.size() == 1000) {
                    SaveServiceHelper.save(transferDirList.toArray(new DynamicObject[0]));
                    transferDirList.clear();
                }
            }
            if (transferDirList.size() > 0) {
                SaveServiceHelper.save(transferDirList.toArray(new DynamicObject[0]));
            }
            map.put("businessTypeSet", businessTypeSet);
            LOGGER.info("结束保存移交目录表");

            // 查询映射关系表
            DynamicObjectCollection cusRelaList = QueryServiceHelper.query(
                    "fpy_aws_transfer_cusrela",
                    "id,fpy_billtypecode,fpy_businesstype,fpy_businesstype.eafc_billid,"
                            + "fpy_entryentity.id,fpy_entryentity.fpy_xhfield,fpy_entryentity.fpy_awsfield,fpy_entryentity.fpy_xhfielddesc,fpy_entryentity.fpy_xhfieldtype",
                    new QFilter[]{
                            new QFilter("id", ">", 0L)
                    }
            );
            Map<String, List<DynamicObject>> cusRelaListMap = cusRelaList.stream().collect(Collectors.groupingBy(cusRela -> cusRela.getString("fpy_billtypecode")));
            map.put("cusRelaListMap", cusRelaListMap);
            // 开始解析
            analysis(map);

            // 更新移交批次状态
            transfer.set("fpy_billstatus", FpyAwsTransferConstant.FpyBillstatus.VAR_B.getValue());
            SaveServiceHelper.update(new DynamicObject[]{transfer});

            // Status C with the elapsed seconds since startdate, from integer division of
            // milliseconds; for example 125,400 ms gives "125".
            accept.set("status", "C");
            accept.set("taketime", (new Date().getTime() - accept.getDate("startdate").getTime()) / 1000 + "");
            // Counts the volume and file receive rows linked to this acceptance; both difference
            // counts are always written as 0.
            accept.set("desc", String.format("案卷数%d，差异数%d；文件数%d，差异数%d",
                    ORM.create().count(getClass().getName(), "eafc_volume_receive_dir", new QFilter[]{
                            new QFilter("receiveid", "=", accept.get("id"))
                    }),
                    0,
                    ORM.create().count(getClass().getName(), "eafc_file_receive_dir", new QFilter[]{
                            new QFilter("receiveid", "=", accept.get("id"))
                    }),
                    0
            ));
            SaveServiceHelper.update(new DynamicObject[]{accept});
            LOGGER.info("结束分批解析移交文件表");
        } catch (Exception e) {
            // Failure path: the batch gets VAR_C and the exception message, the acceptance gets
            // status B, the elapsed seconds and the same message.
            LOGGER.error("执行AWS移交解析任务失败", e);
            // 更新移交批次状态
            transfer.set("fpy_billstatus", FpyAwsTransferConstant.FpyBillstatus.VAR_C.getValue());
            transfer.set("fpy_desc", e.getMessage());
            SaveServiceHelper.update(new DynamicObject[]{transfer});
            // 更新移交接收状态
            accept.set("status", "B");
            accept.set("taketime", (new Date().getTime() - accept.getDate("startdate").getTime()) / 1000 + "");
            accept.set("desc", e.getMessage());
            SaveServiceHelper.update(new DynamicObject[]{accept});

        } finally {
            // 关闭业务类型线程池
            businessTypeExecutors.values().forEach(ExecutorService::shutdown);
        }
        LOGGER.info("结束执行AWS移交解析任务,批次号:{}", map.get("batchNum"));
    }


    /**
     * Submits one task per business type to that type's pool, then waits on each Future in turn; a
     * failed or interrupted wait is logged and the loop moves on to the next type, and the last
     * failure is then thrown, so execute marks the batch failed.
     */
    private void analysis(Map<String, Object> map) throws Exception {
        Set<String> businessTypeSet = (Set<String>) map.get("businessTypeSet");
        List<Future<?>> futures = Lists.newArrayListWithExpectedSize(businessTypeSet.size());
        // 根据业务类型分类，建立线程池
        businessTypeSet.forEach(businessType -> {
            // computeIfAbsent returns the existing pool when a type already has one in the map.
            ExecutorService businessTypeExecutor = businessTypeExecutors.computeIfAbsent(businessType, this::createBusinessTypeExecutor);
            futures.add(startAnalysis(map, businessType, businessTypeExecutor));
        });
        Exception failure = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                LOGGER.error("获取结果异常", e);
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * The outer task holds one thread of the pool while it waits on the per-row futures it sends
     * to the same pool, which therefore has one thread more than the rows it analyses at once.
     */
    private Future<?> startAnalysis(Map<String, Object> map, String businessType, ExecutorService businessTypeExecutor) {
        // 提交当前业务类型的解析任务
        return businessTypeExecutor.submit(() -> {
            LOGGER.info("开始结束解析{},线程:{}", Optional.ofNullable(AWSTransferBusinessTypeEnum.getByAWSBusinessType(businessType))
                    .map(AWSTransferBusinessTypeEnum::getBusinessTypeName).orElse(businessType), Thread.currentThread().getName());
            // Selects the ids of this batch's rows of this type that are still VAR_A, so rows in
            // any other status are not analysed again.
            List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys(
                    "fpy_aws_transfer_dir",
                    new QFilter[]{
                            new QFilter("fpy_batchnum", "=", map.get("batchNum")),
                            new QFilter("fpy_businesstype", "=", businessType),
                            new QFilter("fpy_billstatus", "=", FpyAwsTransferDirConstant.FpyBillstatus.VAR_A.getValue())
                    },
                    "id",
                    -1
            );
            // 分页处理，将文件单据id集合进行分页处理。
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 1000, new HashMap<>());
            // The helper splits the ids into pages of 1000 and calls pageProvideList once per
            // page, with the page as idList and its start and end positions.
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    // Only the listed fields are loaded on these objects, so an analysis service
                    // reading or writing any other dir field will not find it here.
                    DynamicObject[] fileList = BusinessDataServiceHelper.load(
                            "fpy_aws_transfer_dir",
                            "id,fpy_batchnum,fpy_billstatus,fpy_desc,fpy_archivenum,fpy_companyname,fpy_dutyuser,fpy_businesstype,"
                                    + "fpy_businesstypedesc,fpy_filesign,fpy_filecode,fpy_encrypttype,fpy_storageperiod,fpy_data,fpy_data_tag,"
                                    + "fpy_generationtime,fpy_month,fpy_year,fpy_pagecount,fpy_cusbilltypecode",
                            new QFilter[]{
                                    new QFilter("id", "in", idList)
                            }
                    );
                    // 创建子任务列表
                    List<CompletableFuture<DynamicObject>> futures = Lists.newArrayListWithExpectedSize(fileList.length);
                    // Each row's analysis gets a shallow copy of map, so keys it adds stay private
                    // to that row, while values such as arcOrg and cusRelaListMap are the shared
                    // objects.
                    for (DynamicObject file : fileList) {
                        // 使用CompletableFuture进行异步分析
                        CompletableFuture<DynamicObject> future = CompletableFuture.supplyAsync(
                                () -> analysisServiceFactory.getAnalysisServiceByBusinessType(businessType).analysis(file, Maps.newHashMap(map)),
                                businessTypeExecutor
                        );
                        futures.add(future);
                    }
                    // 等待所有分析任务完成
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).exceptionally(e -> null).join();

                    // 收集处理结果，为更新做准备
                    List<DynamicObject> updateFiles = Lists.newArrayListWithExpectedSize(fileList.length);
                    // Results are read in submission order, and the objects the services return,
                    // not the loaded ones, are what gets saved.
                    for (CompletableFuture<DynamicObject> future : futures) {
                        // 处理每个异步任务的结果
                        try {
                            updateFiles.add(future.get());
                        } catch (Exception err) {
                            LOGGER.error("获取解析结果异常", err);
                        }
                    }
                    // 批量更新解析结果
                    SaveServiceHelper.update(updateFiles.toArray(new DynamicObject[0]));
                }
            });
        });
    }


    /**
     * Copies the stored package to a temp file named temp*.zip, which execute deletes once the zip
     * is read; IO errors are logged, not rethrown, and if the temp file cannot be created it
     * returns null, which execute turns into a failure message.
     */
    private File getFile(String fileUrl) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("temp", ".zip");
            try (
                    BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl));
                    OutputStream outputStream = Files.newOutputStream(tempFile.toPath());
                    BufferedOutputStream bout = new BufferedOutputStream(outputStream);
            ) {
                // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the loop.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = bin.read(buffer)) != -1) {
                    bout.write(buffer, 0, len);
                }
            } catch (IOException e) {
                LOGGER.error("处理流异常", e);
            }
        } catch (IOException e) {
            LOGGER.error("处理流异常", e);
        }
        return tempFile;
    }

    /**
     * Finds the stored XML files whose zip path starts with filePath, parses them one by one, and
     * returns the first element under the type's XML path whose ID field equals id, serialized to
     * Base64; the first match across files wins, and null means no file, an unknown type or no
     * match.
     */
    private String getFileData(String batchNum, String businessType, String filePath, String id) {
        // 查询批次内对应路径下的xml文件
        DynamicObjectCollection fileObjs = QueryServiceHelper.query(
                "fpy_aws_transfer_file",
                "fpy_filepath",
                new QFilter[]{
                        new QFilter("fpy_batchnum", "=", batchNum),
                        new QFilter("fpy_zipfilepath", "like", filePath.replace("//", "/") + "%"),
                        new QFilter("fpy_filetype", "=", "xml")
                }
        );
        if (fileObjs == null || fileObjs.isEmpty()) {
            return null;
        }
        AWSTransferBusinessTypeEnum typeEnum = AWSTransferBusinessTypeEnum.getByAWSBusinessType(businessType);
        if (typeEnum == null) {
            // 业务类型未知时跳过解析
            LOGGER.warn("getFileData: 未知的 businessType，跳过解析, batchNum={}, businessType={}, id={}", batchNum, businessType, id);
            return null;
        }
        // For PZ the ID is nested under 凭证信息, so the comparison reads 凭证信息/ID; every other type
        // compares a top-level ID.
        String idField = "PZ".equals(businessType) ? "凭证信息/ID" : "ID";
        for (DynamicObject fileObj : fileObjs) {
            String storedFilePath = fileObj.getString("fpy_filepath");
            // Skips a recorded file that is no longer present in the file service.
            if (!fileService.exists(storedFilePath)) {
                continue;
            }
            try {
                Map<String, Object> fileXmlMap = XmlToMapConverter.xmlToMap(fileService.getInputStream(storedFilePath));
                List<Map<String, Object>> fileMapList = MapPathQuery.getListByPath(fileXmlMap, typeEnum.getXmlPath());
                // Compares with id.equals, so elements without the ID field simply do not match.
                Optional<Map<String, Object>> first = fileMapList.stream().filter(fileMap -> id.equals(MapPathQuery.getValueByPath(fileMap, idField))).findFirst();
                if (first.isPresent()) {
                    return SerializationUtils.serializeToBase64(first.get());
                }
            } catch (Exception e) {
                LOGGER.error("处理流异常, batchNum={}, businessType={}, id={}", batchNum, businessType, id, e);
            }
        }
        return null;
    }

    /**
     * The rows analysed at once come from the config key transferAnalysisTask_threads_ plus the
     * type code, defaulting to 10, and the pool gets one more thread for the outer task; for
     * example PZ with no setting gets 11 threads. A non-numeric value throws out of
     * computeIfAbsent, and execute records it as a failure.
     */
    private ExecutorService createBusinessTypeExecutor(String businessType) {
        return ThreadPools.newExecutorService(
                "transferAnalysisTask-" + businessType + "-" + System.currentTimeMillis(),
                Integer.parseInt(ConfigHelper.getValueIfEmpty("transferAnalysisTask_threads_" + businessType, "10")) + 1
        );
    }

}
