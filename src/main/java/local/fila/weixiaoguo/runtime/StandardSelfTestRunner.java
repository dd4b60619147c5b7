/*
 * Checks that the app cache directory can be written and read, and reports the result as a
 * TaskDispatcher.ExecutionResult so it can serve as an Executor body. It rejects any job other
 * than SELF_TEST, creates the directory if it is missing, and writes a short ASCII marker to a
 * fresh temp file. It then reads the file back with a bounded read, compares it with the marker
 * and reports the usable space. Every outcome is returned rather than thrown and is marked not
 * retryable, and the finally block deletes the probe file on every path.
 */
package local.fila.weixiaoguo.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 微小果标准任务执行器（免Root容器）。
 *
 * 当前支持的任务类型：
 *   SELF_TEST：在传入的「应用缓存目录」下创建探针文件、写入内容、
 *              实际读回比对，结束后删除探针文件。
 */
public final class StandardSelfTestRunner {

    public static final String JOB_TYPE_SELF_TEST = "SELF_TEST";

    /** 探针文件内容（纯ASCII标识，便于读回比对） */
    private static final String PROBE_CONTENT = "wxg-probe";

    private StandardSelfTestRunner() {
    }

    public static TaskDispatcher.ExecutionResult execute(StandardJob job, File cacheDir) {
        // A null job is reported with the type "unknown" instead of dereferencing it.
        if (job == null || !JOB_TYPE_SELF_TEST.equals(job.type)) {
            return new TaskDispatcher.ExecutionResult(
                    StandardJobState.UNSUPPORTED, "CAPABILITY_MISSING",
                    "微小果免Root容器不支持标准任务类型："
                            + (job == null ? "unknown" : job.type)
                            + "（不触发旧Root环境，请勿重试）",
                    false);
        }
        if (cacheDir == null) {
            return new TaskDispatcher.ExecutionResult(
                    StandardJobState.FAILED, "CACHE_IO",
                    "应用缓存目录不可用", false);
        }
        File probeFile = null;
        try {
            // mkdirs is only attempted when the directory is missing, so an existing directory
            // never reaches this failure.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                return new TaskDispatcher.ExecutionResult(
                        StandardJobState.FAILED, "CACHE_IO",
                        "无法创建应用缓存目录", false);
            }
            // A temp file gives each run a unique name, and it is assigned before any write so the
            // finally block can still delete it if writing throws.
            probeFile = File.createTempFile("wxg", ".probe", cacheDir);
            byte[] expected = PROBE_CONTENT.getBytes(StandardCharsets.UTF_8);
            // 写入并刷盘
            try (FileOutputStream out = new FileOutputStream(probeFile)) {
                out.write(expected);
                out.flush();
            }
            // 实际读回
            byte[] actual = readAll(probeFile, expected.length + 16);
            boolean matched = PROBE_CONTENT.equals(new String(actual, StandardCharsets.UTF_8));
            if (!matched) {
                return new TaskDispatcher.ExecutionResult(
                        StandardJobState.FAILED, "READ_MISMATCH",
                        "缓存探针回读内容不一致", false);
            }
            // Integer division floors the value, so 1,572,864 usable bytes report as 1 MB; max
            // keeps the figure from going below zero.
            long freeMb = Math.max(0L, cacheDir.getUsableSpace() / (1024L * 1024L));
            return new TaskDispatcher.ExecutionResult(
                    StandardJobState.SUCCEEDED, "CACHE_OK",
                    "微小果沙盒缓存读写校验通过（可用约 " + freeMb + " MB）", false);
        } catch (SecurityException e) {
            return new TaskDispatcher.ExecutionResult(
                    StandardJobState.FAILED, "CACHE_DENIED",
                    "缓存目录权限拒绝：" + safeMsg(e), false);
        } catch (IOException e) {
            return new TaskDispatcher.ExecutionResult(
                    StandardJobState.FAILED, "CACHE_IO",
                    "缓存目录读写异常：" + safeMsg(e), false);
        } finally {
            if (probeFile != null && probeFile.exists()) {
                // The delete result is ignored, so a failed cleanup does not change the reported
                // outcome.
                probeFile.delete();
            }
        }
    }

    private static byte[] readAll(File file, int cap) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads until the buffer is full or EOF is reached, so a file longer than the buffer
            // yields only its first buf.length bytes.
            byte[] buf = new byte[Math.max(32, cap)];
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n == -1) {
                    break;
                }
                off += n;
            }
            // Trims to the bytes actually read; an empty file yields a zero-length array.
            byte[] result = new byte[off];
            System.arraycopy(buf, 0, result, 0, off);
            return result;
        }
    }

    private static String safeMsg(Throwable e) {
        String m = e.getMessage();
        // A null or blank message falls back to the exception's simple class name so the detail is
        // never empty.
        if (m == null || m.trim().isEmpty()) {
            return e.getClass().getSimpleName();
        }
        // Only the first line is kept, so multi-line messages stay on one line in the detail.
        return m.split("\n")[0];
    }
}
