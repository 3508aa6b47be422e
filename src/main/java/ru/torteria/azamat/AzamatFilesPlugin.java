/*
 * Capacitor plugin that lets the web layer hand a file to other apps, given either as a path on
 * disk or as base64 content. openOrSave copies the file into an app folder, exposes it through a
 * FileProvider URI and tries a chain of MIME types until some viewer resolves. When none does, it
 * stores the bytes in the pending-save fields and launches the system create-document picker,
 * whose result arrives in saveDocumentResult. installApk takes the same resolve-and-share path but
 * hands the URI to the package installer, first sending the user to the unknown-sources settings
 * when installs are not yet allowed.
 */
package ru.torteria.azamat;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "AzamatFiles")
public class AzamatFilesPlugin extends Plugin {
    /**
     * Appended to the package name to form the FileProvider authority, which must match the
     * authority the provider is declared under or getUriForFile fails.
     */
    private static final String AUTHORITY_SUFFIX = ".fileprovider";
    /**
     * Read and write grants used on viewer intents and in the explicit per-package grants;
     * installApk grants read only.
     */
    private static final int URI_PERMS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Set only when no viewer opened the file and held until saveDocumentResult writes them to the
     * picked document; cleared in that method's finally block or in openOrSave's catch, so a newer
     * fallback replaces any earlier one.
     */
    private byte[] pendingSaveBytes = null;
    private String pendingSaveName = null;

    @PluginMethod
    public void openOrSave(PluginCall call) {
        String fileName = call.getString("fileName", "file.bin");
        String mime = call.getString("contentType", "*/*");
        String path = call.getString("path");
        String base64 = call.getString("base64");
        // Empty strings count as absent. A non-empty path that does not point to a file still
        // falls through to base64 inside resolveOrWriteTemp.
        if ((path == null || path.isEmpty()) && (base64 == null || base64.isEmpty())) {
            call.reject("Нет файла для открытия");
            return;
        }
        try {
            File fileToOpen = resolveOrWriteTemp(fileName, path, base64);
            if (fileToOpen == null || !fileToOpen.exists()) {
                call.reject("Файл не найден");
                return;
            }
            // The URI is built for the copy in the app folder; if that folder can't be created,
            // the original file is used instead.
            File stablePublicFile = copyToExternalFiles(fileToOpen, fileName);
            // Read before any viewer is tried so the bytes are ready for the save fallback; a file
            // over 40 MiB makes readAll throw, and the call is rejected even if a viewer exists.
            byte[] fileBytes = readAll(stablePublicFile);
            String effectiveMime = normalizeMime(mime, fileName);

            Uri openUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + AUTHORITY_SUFFIX,
                    stablePublicFile
            );

            // Resolving here means a chooser was started, not that the user actually opened the
            // file.
            if (tryOpenWithEditors(openUri, fileName, effectiveMime)) {
                JSObject openedResult = new JSObject();
                openedResult.put("ok", true);
                openedResult.put("opened", true);
                openedResult.put("path", stablePublicFile.getAbsolutePath());
                call.resolve(openedResult);
                return;
            }

            // No app could open the file: offer to save it via the system picker
            pendingSaveBytes = fileBytes;
            pendingSaveName = fileName;
            // Keeps the call alive past this method so saveDocumentResult can resolve it after the
            // picker returns.
            call.setKeepAlive(true);

            Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
            saveIntent.setType(effectiveMime);
            saveIntent.putExtra(Intent.EXTRA_TITLE, fileName);
            // The callback name must match the @ActivityCallback method below.
            startActivityForResult(call, saveIntent, "saveDocumentResult");
        } catch (Exception e) {
            // Clears the pending state so a failed attempt leaves nothing for a later picker
            // result to write.
            pendingSaveBytes = null;
            pendingSaveName = null;
            call.reject(e.getMessage() != null ? e.getMessage() : "Не удалось открыть файл");
        }
    }

    private boolean tryOpenWithEditors(Uri openUri, String fileName, String preferredMime) {
        List<String> candidates = mimeCandidates(fileName, preferredMime);
        PackageManager pm = getContext().getPackageManager();
        for (String mimeType : candidates) {
            Intent intent = buildViewIntent(openUri, mimeType);
            grantToHandlers(pm, intent, openUri);
            try {
                Intent chooser = Intent.createChooser(intent, "Открыть файл");
                chooser.addFlags(URI_PERMS);
                // The chooser carries its own grant flags and ClipData labelled with the file
                // name, so the URI grant travels with the chooser intent itself.
                chooser.setClipData(ClipData.newRawUri(fileName, openUri));
                // Checked on the inner VIEW intent, because the chooser wrapper resolves to the
                // system chooser rather than to a viewer.
                if (intent.resolveActivity(pm) != null) {
                    getActivity().startActivity(chooser);
                    return true;
                }
            } catch (ActivityNotFoundException ignored) {
            } catch (Exception ignored) {
            }
        }
        try {
            Intent fallback = buildViewIntent(openUri, preferredMime != null ? preferredMime : "*/*");
            fallback.setClipData(ClipData.newRawUri(fileName, openUri));
            grantToHandlers(pm, fallback, openUri);
            Intent fallbackChooser = Intent.createChooser(fallback, "Открыть файл");
            fallbackChooser.addFlags(URI_PERMS);
            fallbackChooser.setClipData(ClipData.newRawUri(fileName, openUri));
            if (fallback.resolveActivity(pm) == null) {
                return false;
            }
            getActivity().startActivity(fallbackChooser);
            return true;
        } catch (Exception fallbackError) {
            return false;
        }
    }

    /**
     * Attaches the URI both as data and as ClipData alongside the grant flags; the fallback path
     * replaces the empty label with the file name.
     */
    private Intent buildViewIntent(Uri openUri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(openUri, mimeType);
        intent.addFlags(URI_PERMS);
        intent.setClipData(ClipData.newRawUri("", openUri));
        return intent;
    }

    /**
     * Explicitly grants read and write on the URI to each package that has an activity matching
     * the intent, so the handler picked in the chooser already holds access. A failed query
     * returns quietly, and a failed grant skips only that package.
     */
    private void grantToHandlers(PackageManager pm, Intent intent, Uri uri) {
        List<ResolveInfo> handlers = null;
        try {
            handlers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception ignored) {
        }
        if (handlers == null) {
            return;
        }
        for (ResolveInfo handler : handlers) {
            if (handler.activityInfo == null) {
                continue;
            }
            try {
                getContext().grantUriPermission(
                        handler.activityInfo.packageName,
                        uri,
                        URI_PERMS
                );
            } catch (Exception ignored) {
            }
        }
    }

    private static List<String> mimeCandidates(String fileName, String preferredMime) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (preferredMime != null && !preferredMime.isEmpty()) {
            out.add(preferredMime);
        }
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (lower.endsWith(".doc")) {
            out.add("application/msword");
            out.add("application/vnd.ms-word");
            out.add("application/octet-stream");
        } else if (lower.endsWith(".docx")) {
            out.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            out.add("application/msword");
            out.add("application/octet-stream");
        } else if (lower.endsWith(".pdf")) {
            out.add("application/pdf");
        } else if (lower.endsWith(".xls")) {
            out.add("application/vnd.ms-excel");
        } else if (lower.endsWith(".xlsx")) {
            out.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        out.add("*/*");
        return new ArrayList<>(out);
    }

    /**
     * Copies the source into an "azamat-open" folder under the app's external files dir, or under
     * the cache dir when there is no external dir, overwriting any file of the same name. Returns
     * the source unchanged when the folder can't be created, or when the source already is the
     * target, so a file copied there earlier is not copied onto itself.
     */
    private File copyToExternalFiles(File source, String fileName) throws Exception {
        File base = getContext().getExternalFilesDir(null);
        if (base == null) {
            base = getContext().getCacheDir();
        }
        File targetDir = new File(base, "azamat-open");
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            return source;
        }

        // Each run of slashes or backslashes becomes one underscore, so the name contains no
        // separators: x/y\z.pdf becomes x_y_z.pdf.
        String safe = fileName.replaceAll("[\\\\/]+", "_");
        File target = new File(targetDir, safe);
        if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
            return source;
        }
        byte[] sourceBytes = readAll(source);
        try (FileOutputStream fos = new FileOutputStream(target, false)) {
            fos.write(sourceBytes);
            fos.flush();
        }
        return target;
    }

    /**
     * Resolves rather than rejects when the install permission is missing, with needPermission
     * set, so the web side can ask the user to retry after granting it; in that case the APK is
     * never resolved or decoded. On success it resolves once the installer is launched, not when
     * installation finishes.
     */
    @PluginMethod
    public void installApk(PluginCall call) {
        String fileName = call.getString("fileName", "Azamat-update.apk");
        String path = call.getString("path");
        String base64 = call.getString("base64");
        if ((path == null || path.isEmpty()) && (base64 == null || base64.isEmpty())) {
            call.reject("Нет APK для установки");
            return;
        }
        try {
            // canRequestPackageInstalls exists from API 26; older versions go straight to the
            // installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = getContext().getPackageManager();
                if (!pm.canRequestPackageInstalls()) {
                    Intent perm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    perm.setData(Uri.parse("package:" + getContext().getPackageName()));
                    perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(perm);
                    JSObject needPerm = new JSObject();
                    needPerm.put("ok", false);
                    needPerm.put("needPermission", true);
                    needPerm.put("message",
                            "Разрешите установку из этого источника, затем снова нажмите «Обновить».");
                    call.resolve(needPerm);
                    return;
                }
            }

            File file = resolveOrWriteTemp(fileName, path, base64);
            if (file == null || !file.exists()) {
                call.reject("APK не найден");
                return;
            }

            Uri installUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + AUTHORITY_SUFFIX,
                    file
            );

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(installUri, "application/vnd.android.package-archive");
            // NEW_TASK starts the installer in its own task, and only read access is granted here.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setClipData(ClipData.newRawUri(fileName, installUri));

            PackageManager pm = getContext().getPackageManager();
            // Unlike grantToHandlers, a failing query or grant here is not caught per package and
            // rejects the whole call.
            List<ResolveInfo> handlers = pm.queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
            if (handlers != null) {
                for (ResolveInfo handler : handlers) {
                    if (handler.activityInfo == null) {
                        continue;
                    }
                    getContext().grantUriPermission(
                            handler.activityInfo.packageName,
                            installUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                }
            }

            getActivity().startActivity(install);

            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("installing", true);
            result.put("path", file.getAbsolutePath());
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Не удалось запустить установку APK");
        }
    }

    @ActivityCallback
    private void saveDocumentResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        try {
            if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("canceled", true);
                call.resolve(out);
                return;
            }
            Uri uri = result.getData().getData();
            if (uri == null) {
                call.reject("Не выбрана папка сохранения");
                return;
            }
            if (pendingSaveBytes == null) {
                call.reject("Нет данных для сохранения");
                return;
            }
            // A null stream rejects the call; try-with-resources skips closing a null resource.
            try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                if (os == null) {
                    call.reject("Не удалось записать файл");
                    return;
                }
                os.write(pendingSaveBytes);
                os.flush();
            }
            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("saved", true);
            out.put("uri", uri.toString());
            if (pendingSaveName != null) {
                out.put("fileName", pendingSaveName);
            }
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Ошибка сохранения");
        } finally {
            pendingSaveBytes = null;
            pendingSaveName = null;
        }
    }

    private File resolveOrWriteTemp(String fileName, String path, String base64) throws Exception {
        if (path != null && !path.isEmpty()) {
            String p = path;
            if (p.startsWith("file://")) {
                p = Uri.parse(p).getPath();
            }
            if (p != null) {
                File f = new File(p);
                if (f.exists() && f.isFile()) {
                    return f;
                }
            }
        }
        if (base64 != null && !base64.isEmpty()) {
            File dir = new File(getContext().getCacheDir(), "azamat-downloads");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception("Не удалось создать папку кэша");
            }
            String safe = fileName.replaceAll("[\\\\/]+", "_");
            File out = new File(dir, safe);
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            try (FileOutputStream fos = new FileOutputStream(out, false)) {
                fos.write(data);
                fos.flush();
            }
            return out;
        }
        return null;
    }

    /**
     * Reads the whole file into memory and refuses files over 40 MiB (41,943,040 bytes), which
     * also keeps the long-to-int cast in range. The loop repeats because read may return fewer
     * bytes than asked; if the file ends early, the remaining bytes stay zero.
     */
    private static byte[] readAll(File f) throws Exception {
        long len = f.length();
        if (len > 40 * 1024 * 1024L) {
            throw new Exception("Файл слишком большой");
        }
        byte[] buf = new byte[(int) len];
        try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
            int read = 0;
            while (read < buf.length) {
                int r = fis.read(buf, read, buf.length - read);
                if (r < 0) break;
                read += r;
            }
        }
        return buf;
    }

    private static String normalizeMime(String mime, String fileName) {
        if (mime != null && !mime.isEmpty() && !"*/*".equals(mime) && !"application/octet-stream".equals(mime)) {
            return mime;
        }
        String ext = "";
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        }
        String byExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (byExt != null) {
            return byExt;
        }
        if ("doc".equals(ext)) return "application/msword";
        if ("docx".equals(ext)) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if ("xls".equals(ext)) return "application/vnd.ms-excel";
        if ("xlsx".equals(ext)) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if ("pdf".equals(ext)) return "application/pdf";
        return "application/octet-stream";
    }
}
