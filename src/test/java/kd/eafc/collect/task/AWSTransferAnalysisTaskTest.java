/*
 * End-to-end tests of the AWS transfer tasks. Each test zips catalogue and business XML with GBK
 * entry names and hands it to TaskRunner under a fresh batch number. It then reads the stored rows
 * back through ORM and checks their statuses, messages and mapped values. The sample package from
 * stubs/sample runs once before all tests, and the first two tests only read that shared batch.
 * The other tests run packages of their own or seed rows by hand under fixed batch names.
 */
package kd.eafc.collect.task;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.TaskRunner;
import kd.eafc.collect.util.MapPathQuery;

class AWSTransferAnalysisTaskTest {

    /**
     * Counter behind the batch numbers: incrementAndGet makes the first run T1 and the next T2, so
     * runs in this class never share a fpy_batchnum.
     */
    private static final AtomicInteger BATCHES = new AtomicInteger();

    private static String sampleBatch;

    @BeforeAll
    static void runSample() throws IOException {
        // The store is seeded before any run, and the untouched sample batch is then run once and
        // shared, so tests that read it must not change its rows.
        TaskRunner.seed();
        sampleBatch = run(sampleWith());
    }

    @Test
    void packageJobRecordsEntriesHeaderOrgAndCatalogue() throws IOException {
        DynamicObject transfer = one("fpy_aws_transfer", "fpy_batchnum", sampleBatch);
        assertEquals("ZT202611001", transfer.getString("fpy_number"));
        assertEquals("AWS财务系统", transfer.getString("fpy_systemname"));
        assertEquals("EAFC01", one("eafc_handoveraccept", "lot", sampleBatch).getString("arc_org.number"));
        // One fpy_aws_transfer_file row is expected per zip entry, so adding a file under
        // stubs/sample changes this count too.
        assertEquals(sampleWith().size(), rows("fpy_aws_transfer_file", "fpy_batchnum", sampleBatch).size());
        // Each catalogue row's data is decoded the same way the analysis decodes it. The index
        // checks expect rows in catalogue order: two vouchers, which hold ID under 凭证信息, then a
        // report, which holds ID at its top level.
        List<Map<String, Object>> data = rows("fpy_aws_transfer_dir", "fpy_batchnum", sampleBatch).stream()
                .map(dir -> SerializationUtils.<Map<String, Object>>deserializeFromBase64(dir.getString("fpy_data_tag")))
                .collect(Collectors.toList());
        assertEquals(3, data.size());
        assertEquals("V001", MapPathQuery.getValueByPath(data.get(0), "凭证信息/ID"));
        assertEquals("V002", MapPathQuery.getValueByPath(data.get(1), "凭证信息/ID"));
        assertEquals("R001", MapPathQuery.getValueByPath(data.get(2), "ID"));
    }

    @Test
    void analysisJobFillsReceiveRowsAndFinishesAcceptance() {
        // For the acceptance, C is the finished state, and a failed batch leaves it at B, as
        // missingPackageFailsBatchAndAcceptance shows; in the transfer tables C means failed.
        rows("fpy_aws_transfer_dir", "fpy_batchnum", sampleBatch).forEach(dir -> assertEquals("B", dir.getString("fpy_billstatus")));
        DynamicObject accept = one("eafc_handoveraccept", "lot", sampleBatch);
        assertEquals("C", accept.getString("status"));
        assertTrue(accept.getString("desc").contains("文件数3"));
        // Receive rows are found through the acceptance id that the analysis writes into
        // receiveid.
        Map<String, DynamicObject> receives = byArchiveNum(rows("eafc_file_receive_dir", "receiveid", accept.get("id")), "archivenum");
        assertEquals(3, receives.size());
        assertEquals("记-2", receives.get("PZ-2026-11-0002").getString("voucherno"));
        assertEquals("356.80", receives.get("PZ-2026-11-0002").getString("amount"));
        assertEquals("资产负债表", receives.get("BG-2026-11-0001").getString("reportname"));
        assertEquals("2026-11", receives.get("BG-2026-11-0001").getString("period"));
    }

    @Test
    void missingPackageFailsBatchAndAcceptance() {
        // The batch row points at a zip that was never uploaded; batch and acceptance must both
        // get the same message, with the batch at C and the acceptance at B.
        TaskRunner.save("fpy_aws_transfer", "fpy_batchnum", "NOZIP", "fpy_fileurl", "aws_transfer/NOZIP.zip", "fpy_billstatus", "A");
        TaskRunner.save("eafc_handoveraccept", "lot", "NOZIP", "startdate", new Date());
        TaskRunner.execute("NOZIP");
        DynamicObject transfer = one("fpy_aws_transfer", "fpy_batchnum", "NOZIP");
        DynamicObject accept = one("eafc_handoveraccept", "lot", "NOZIP");
        assertEquals("C", transfer.getString("fpy_billstatus"));
        assertEquals("移交包文件不存在:aws_transfer/NOZIP.zip", transfer.getString("fpy_desc"));
        assertEquals("B", accept.getString("status"));
        assertEquals("移交包文件不存在:aws_transfer/NOZIP.zip", accept.getString("desc"));
    }

    @Test
    void unmappedBookOrDisabledOrgFailsBatch() throws IOException {
        // AWS002 maps to EAFC02, which exists but has enable 0. AWS404 has no mapping and so keeps
        // its own number. Both cases must fail with that number in the message, e.g.
        // 归档组织不存在或被禁用:AWS404.
        TaskRunner.save("eafc_orgbooktype_mapping", "accountbookno", "AWS002", "orgno", "EAFC02");
        TaskRunner.save("eafc_arc_org", "number", "EAFC02", "enable", "0");
        String[][] bookAndOrg = {{"AWS404", "AWS404"}, {"AWS002", "EAFC02"}};
        for (String[] pair : bookAndOrg) {
            // sampleWith replaces every AWS001 in the catalogue with the book under test.
            DynamicObject transfer = one("fpy_aws_transfer", "fpy_batchnum", run(sampleWith("AWS001", pair[0])));
            assertEquals("C", transfer.getString("fpy_billstatus"));
            assertEquals("归档组织不存在或被禁用:" + pair[1], transfer.getString("fpy_desc"));
        }
    }

    @Test
    void missingBatchOrAcceptanceWritesNothing() {
        // An acceptance with no batch row, and a batch with no acceptance, must both be left
        // untouched: the first gets no status, and the second stays at A.
        TaskRunner.save("eafc_handoveraccept", "lot", "NOBATCH", "startdate", new Date());
        TaskRunner.execute("NOBATCH");
        assertNull(one("eafc_handoveraccept", "lot", "NOBATCH").get("status"));
        TaskRunner.save("fpy_aws_transfer", "fpy_batchnum", "NOACCEPT", "fpy_fileurl", "aws_transfer/NOACCEPT.zip", "fpy_billstatus", "A");
        TaskRunner.execute("NOACCEPT");
        assertEquals("A", one("fpy_aws_transfer", "fpy_batchnum", "NOACCEPT").getString("fpy_billstatus"));
    }

    @Test
    void rowWithoutMappingOrDataFailsWhileBatchFinishes() throws IOException {
        // The report's code becomes the unmapped XXXX, and the second voucher points at V009,
        // which its business file lacks. The report row and that voucher row then fail, while the
        // batch still ends at B.
        String batchNum = run(sampleWith("<业务单据编码>ZCFZB", "<业务单据编码>XXXX", "<ID>V002</ID>", "<ID>V009</ID>"));
        assertEquals("B", one("fpy_aws_transfer", "fpy_batchnum", batchNum).getString("fpy_billstatus"));
        Map<String, DynamicObject> dirs = byArchiveNum(rows("fpy_aws_transfer_dir", "fpy_batchnum", batchNum), "fpy_archivenum");
        assertEquals("B", dirs.get("PZ-2026-11-0001").getString("fpy_billstatus"));
        assertEquals("C", dirs.get("PZ-2026-11-0002").getString("fpy_billstatus"));
        assertEquals("业务数据不存在:PZ-2026-11-0002", dirs.get("PZ-2026-11-0002").getString("fpy_desc"));
        assertEquals("C", dirs.get("BG-2026-11-0001").getString("fpy_billstatus"));
        assertEquals("业务单据编码不存在映射关系:XXXX", dirs.get("BG-2026-11-0001").getString("fpy_desc"));
    }

    @Test
    void eachPendingRowOfALargeTypeIsAnalysedOnce() throws IOException {
        StringBuilder catalogue = new StringBuilder("<目录文件>");
        StringBuilder reports = new StringBuilder("<财务会计报告>");
        // 1001 rows of one type is just past a thousand, so any paging by 1000 leaves a last page
        // of one row. Exactly 1001 receive rows shows that each row is analysed once.
        for (int i = 0; i < 1001; i++) {
            // Each 归档文件 points by 文件路径 and ID at one 报表 element in BG/报表.xml; 报表 is the element
            // that AWSTransferBusinessTypeEnum gives for BG.
            catalogue.append("<归档文件><账簿编码>AWS001</账簿编码><分类代码>BG</分类代码><业务单据编码>ZCFZB</业务单据编码>")
                    .append("<文件路径>BG/</文件路径><ID>R").append(i).append("</ID></归档文件>");
            reports.append("<报表><ID>R").append(i).append("</ID></报表>");
        }
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("目录文件.xml", catalogue.append("</目录文件>").toString().getBytes(UTF_8));
        entries.put("BG/报表.xml", reports.append("</财务会计报告>").toString().getBytes(UTF_8));
        Object acceptId = one("eafc_handoveraccept", "lot", run(entries)).get("id");
        assertEquals(1001, rows("eafc_file_receive_dir", "receiveid", acceptId).size());
    }

    @Test
    void runWithOneThreadPerTypeFinishesAndLeavesNoTempCopy() {
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter tempCopy = (dir, name) -> name.startsWith("temp") && name.endsWith(".zip");
        // Counted before the run, so temp zips left by other programs do not affect the check; an
        // equal count afterwards means the task removed its temporary copy of the package.
        int tempCopies = tempDir.list(tempCopy).length;
        // Set through a system property, where the configuration is read from, and cleared in
        // finally so that later tests keep the default thread count.
        System.setProperty("transferAnalysisTask_threads_PZ", "1");
        try {
            String batchNum = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run(sampleWith()));
            assertEquals("B", one("fpy_aws_transfer", "fpy_batchnum", batchNum).getString("fpy_billstatus"));
        } finally {
            System.clearProperty("transferAnalysisTask_threads_PZ");
        }
        assertEquals(tempCopies, tempDir.list(tempCopy).length);
    }

    /**
     * The sample package's files, its 目录文件 with each target replaced.
     */
    private static Map<String, byte[]> sampleWith(String... targetsAndReplacements) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        // The path is resolved from the working directory, so the tests must run from the project
        // root; entry names get '/' separators even on Windows.
        Path root = Paths.get("stubs/sample");
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                entries.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        String catalogue = new String(entries.get("目录文件.xml"), UTF_8);
        // Arguments come as target and replacement pairs, applied in order to 目录文件.xml only, and
        // each replaces every occurrence; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < targetsAndReplacements.length; i += 2) {
            catalogue = catalogue.replace(targetsAndReplacements[i], targetsAndReplacements[i + 1]);
        }
        entries.put("目录文件.xml", catalogue.getBytes(UTF_8));
        return entries;
    }

    /**
     * Runs the task on a zip of the entries, their names in GBK as the AWS side writes them.
     */
    private static String run(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are taken only after the try has closed the zip, because the zip's central
        // directory is written on close.
        try (ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        String batchNum = "T" + BATCHES.incrementAndGet();
        TaskRunner.run(batchNum, new ByteArrayInputStream(bytes.toByteArray()));
        return batchNum;
    }

    private static List<DynamicObject> rows(String entityName, String property, Object value) {
        return ORM.find(entityName, TaskRunner.filter(property, value));
    }

    private static DynamicObject one(String entityName, String property, Object value) {
        // The first match is taken, and a missing row throws IndexOutOfBoundsException, which
        // fails the test at that point.
        return rows(entityName, property, value).get(0);
    }

    private static Map<String, DynamicObject> byArchiveNum(List<DynamicObject> rows, String field) {
        // Collectors.toMap throws IllegalStateException on a repeated key, so a duplicated archive
        // number fails the test instead of hiding a row.
        return rows.stream().collect(Collectors.toMap(row -> row.getString(field), row -> row));
    }
}
