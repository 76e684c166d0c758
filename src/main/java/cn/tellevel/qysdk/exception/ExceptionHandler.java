/*
 * Routes SDK exceptions through one place: callers pass an exception with a numeric category code
 * and a context string, either straight to handleException or by wrapping work in safeExecute,
 * which catches and forwards. Each exception is first logged through FLogUtils, with stack frames
 * only in debug mode, then turned into a text report saved through CrashLogger under the category
 * name, and finally the code's own handler writes one more log line. The report needs an
 * application Context, kept in a static field that is set by setApplicationContext or found by
 * reflection on first need. A failure while building or saving the report is logged and not
 * rethrown.
 */
package cn.tellevel.qysdk.exception;

import android.content.Context;

import cn.tellevel.qysdk.utils.CrashLogger;
import cn.tellevel.qysdk.utils.FLogUtils;

import java.util.Date;

public final class ExceptionHandler {
    /** 网络错误 */
    public static final int ERROR_NETWORK = 1000;
    /** IO错误 */
    public static final int ERROR_IO = 1001;
    /** JSON解析错误 */
    public static final int ERROR_JSON = 1002;
    /** 权限错误 */
    public static final int ERROR_PERMISSION = 1003;
    /** SDK调用错误 */
    public static final int ERROR_SDK = 1004;
    /** 系统错误 */
    public static final int ERROR_SYSTEM = 1005;
    /** 业务逻辑错误 */
    public static final int ERROR_BUSINESS = 1006;
    /** 未知错误 */
    public static final int ERROR_UNKNOWN = 9999;

    /**
     * Volatile so that, with the double check below, no thread can see a reference to a half-built
     * instance.
     */
    private static volatile ExceptionHandler instance;

    private ExceptionHandler() {
    }

    /**
     * After the first creation the fast path skips the lock; the second null check inside the lock
     * stops two racing threads from each creating an instance.
     */
    public static ExceptionHandler getInstance() {
        if (instance == null) {
            synchronized (ExceptionHandler.class) {
                if (instance == null) {
                    instance = new ExceptionHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Logging and reporting happen before the switch. Any code other than the seven named ones,
     * ERROR_UNKNOWN (9999) included, falls to the default handler; for example, 1003 goes to
     * handlePermissionException.
     */
    public void handleException(Exception e, int errorCode, String context) {
        logException(e, errorCode, context);

        switch (errorCode) {
            case ERROR_NETWORK:
                handleNetworkException(e, context);
                break;
            case ERROR_IO:
                handleIOException(e, context);
                break;
            case ERROR_JSON:
                handleJsonException(e, context);
                break;
            case ERROR_PERMISSION:
                handlePermissionException(e, context);
                break;
            case ERROR_SDK:
                handleSdkException(e, context);
                break;
            case ERROR_SYSTEM:
                handleSystemException(e, context);
                break;
            case ERROR_BUSINESS:
                handleBusinessException(e, context);
                break;
            default:
                handleUnknownException(e, context);
                break;
        }
    }

    /**
     * Only Exception is caught, so Errors still propagate. A null return can mean either that the
     * task itself returned null or that it failed.
     */
    public <T> T safeExecute(SafeTask<T> task, int errorCode, String context) {
        try {
            return task.execute();
        } catch (Exception e) {
            handleException(e, errorCode, context);
            return null;
        }
    }

    /**
     * Same as the task form, for work with no result.
     */
    public void safeExecute(Runnable runnable, int errorCode, String context) {
        try {
            runnable.run();
        } catch (Exception e) {
            handleException(e, errorCode, context);
        }
    }

    private void logException(Exception e, int errorCode, String context) {
        // With code 1001 and context "load", the line starts "错误码[1001] - 上下文[load]"; a null
        // message is printed as "null".
        String errorMsg = String.format("错误码[%d] - 上下文[%s] - 异常信息: %s",
                errorCode, context, e.getMessage());
        FLogUtils.getInstance().e(errorMsg);

        if (FLogUtils.getInstance().isDebug()) {
            FLogUtils.getInstance().e("详细堆栈信息:");
            for (StackTraceElement element : e.getStackTrace()) {
                FLogUtils.getInstance().e(element.toString());
            }
        }
        // The report runs for every handled exception, whether or not debug mode is on.
        reportExceptionToServer(e, errorCode, context);
    }
    private void reportExceptionToServer(Exception e, int errorCode, String context) {
        try {
            Context appContext = getApplicationContext();
            // With no Context, no report is written, and the caller still gets its category
            // handler.
            if (appContext == null) {
                FLogUtils.getInstance().e("无法获取应用上下文，跳过异常上报");
                return;
            }

            StringBuilder exceptionLog = new StringBuilder();
            exceptionLog.append("=== SDK异常报告 ===\n");
            exceptionLog.append("错误码: ").append(errorCode).append("\n");
            exceptionLog.append("错误类型: ").append(getErrorTypeName(errorCode)).append("\n");
            exceptionLog.append("上下文: ").append(context).append("\n");
            exceptionLog.append("异常类: ").append(e.getClass().getName()).append("\n");
            exceptionLog.append("异常信息: ").append(e.getMessage()).append("\n\n");

            exceptionLog.append("堆栈跟踪:\n");
            for (StackTraceElement element : e.getStackTrace()) {
                exceptionLog.append("    at ").append(element.toString()).append("\n");
            }

            // Only the direct cause is added; deeper causes in the chain are not walked.
            Throwable cause = e.getCause();
            if (cause != null) {
                exceptionLog.append("\nCaused by: ").append(cause.getClass().getName())
                        .append(": ").append(cause.getMessage()).append("\n");
                for (StackTraceElement element : cause.getStackTrace()) {
                    exceptionLog.append("    at ").append(element.toString()).append("\n");
                }
            }

            exceptionLog.append("\n=== 设备信息 ===\n");
            exceptionLog.append("时间: ").append(new Date()).append("\n");

            CrashLogger crashLogger = CrashLogger.getInstance(appContext);
            if (crashLogger != null) {
                // The type name doubles as the label passed with the saved log.
                crashLogger.saveCustomExceptionLog(exceptionLog.toString(), getErrorTypeName(errorCode));
                FLogUtils.getInstance().d("异常已上报到服务端");
            } else {
                FLogUtils.getInstance().e("获取CrashLogger实例失败，跳过异常上报");
            }

        } catch (Exception reportError) {
            // Swallowing here lets handleException go on to its switch even when reporting fails.
            FLogUtils.getInstance().e("异常上报失败: " + reportError.getMessage());
        }
    }

    /**
     * Shared by every instance and call; once it holds a value it is reused and never looked up
     * again.
     */
    private static Context applicationContext;

    /**
     * 获取应用上下文，未设置时通过反射从QuYouSdk获取
     */
    private static Context getApplicationContext() {
        // While the field stays null, each report retries the reflective lookup.
        if (applicationContext == null) {
            try {
                // A missing class or method, an exception thrown by the invoked methods, or a
                // getContext result that is not a Context all land in the catch and leave the
                // field null.
                Class<?> quYouSdkClass = Class.forName("cn.tellevel.qysdk.QuYouSdk");
                java.lang.reflect.Method getInstanceMethod = quYouSdkClass.getMethod("getInstance");
                Object sdkInstance = getInstanceMethod.invoke(null);
                if (sdkInstance != null) {
                    java.lang.reflect.Method getContextMethod = quYouSdkClass.getMethod("getContext");
                    applicationContext = (Context) getContextMethod.invoke(sdkInstance);
                    if (applicationContext != null) {
                        FLogUtils.getInstance().d("成功从QuYouSdk获取应用上下文");
                    }
                }
            } catch (Exception e) {
                FLogUtils.getInstance().e("获取应用上下文失败: " + e.getMessage());
            }
        }
        return applicationContext;
    }

    /**
     * 设置应用上下文（可选）
     */
    public static void setApplicationContext(Context context) {
        // A null argument is ignored; the context's application context is stored, not the passed
        // object itself, so an Activity passed in is not what the static field keeps.
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    /**
     * Each category handler only writes one error line naming the category and the context.
     */
    private void handleNetworkException(Exception e, String context) {
        FLogUtils.getInstance().e("网络异常处理: " + context);
    }

    private void handleIOException(Exception e, String context) {
        FLogUtils.getInstance().e("IO异常处理: " + context);
    }

    private void handleJsonException(Exception e, String context) {
        FLogUtils.getInstance().e("JSON解析异常处理: " + context);
    }

    private void handlePermissionException(Exception e, String context) {
        FLogUtils.getInstance().e("权限异常处理: " + context);
    }

    private void handleSdkException(Exception e, String context) {
        FLogUtils.getInstance().e("SDK调用异常处理: " + context);
    }

    private void handleSystemException(Exception e, String context) {
        FLogUtils.getInstance().e("系统级异常处理: " + context);
    }

    private void handleBusinessException(Exception e, String context) {
        FLogUtils.getInstance().e("业务逻辑异常处理: " + context);
    }

    private void handleUnknownException(Exception e, String context) {
        FLogUtils.getInstance().e("未知异常处理: " + context);
    }

    /**
     * 获取错误类型名称
     */
    private String getErrorTypeName(int errorCode) {
        // ERROR_UNKNOWN has its own name, while any other unlisted code gets "未分类错误"; for example,
        // 1234 is reported as unclassified, yet handleException still sends it to
        // handleUnknownException.
        switch (errorCode) {
            case ERROR_NETWORK:
                return "网络错误";
            case ERROR_IO:
                return "IO错误";
            case ERROR_JSON:
                return "JSON解析错误";
            case ERROR_PERMISSION:
                return "权限错误";
            case ERROR_SDK:
                return "SDK调用错误";
            case ERROR_SYSTEM:
                return "系统错误";
            case ERROR_BUSINESS:
                return "业务逻辑错误";
            case ERROR_UNKNOWN:
                return "未知错误";
            default:
                return "未分类错误";
        }
    }

    /**
     * 安全任务接口
     */
    public interface SafeTask<T> {
        /**
         * May throw any checked exception; safeExecute turns it into a logged report and a null
         * result.
         */
        T execute() throws Exception;
    }
}
