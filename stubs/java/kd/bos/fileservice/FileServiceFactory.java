/*
 * Stand-in for the host platform's file service factory: the attachment files lie under the
 * folder named by the system property fileservice.dir, else under java.io.tmpdir.
 */
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService(Paths.get(System.getProperty("fileservice.dir",
                System.getProperty("java.io.tmpdir") + "/fileservice")));
    }
}
