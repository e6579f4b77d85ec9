/*
 * Keeps app data in two places: string key/value pairs in a private SharedPreferences file, and
 * PNG drawings as files in a "gallery" folder under the app's files directory. Keys must match a
 * short pattern and values are capped in length before anything is written. Drawings arrive as
 * base64 PNG data URLs, are checked and stored as "d<millis>.png", listed newest first and
 * returned as data URLs again. Every drawing id passes through drawingFile before the file system
 * is touched. clearAll and storageBytes cover both stores at once.
 */
package br.com.garronix.kids;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalStore {
    /**
     * Counted in Java chars, not bytes; put refuses any longer value and leaves the stored one
     * unchanged.
     */
    static final int MAX_VALUE_CHARS = 512 * 1024;
    static final int MAX_DRAWINGS = 200;
    static final int MAX_DRAWING_BYTES = 3 * 1024 * 1024;

    private final SharedPreferences data;
    private final File gallery;

    LocalStore(Context context) {
        data = context.getSharedPreferences("garronix_data", Context.MODE_PRIVATE);
        gallery = new File(context.getFilesDir(), "gallery");
    }

    /**
     * Allows lowercase letters, digits, underscore, dot and hyphen, 1 to 64 characters; null
     * fails. A rejected key reads as null in get and makes put return false.
     */
    static boolean validKey(String key) {
        return key != null && key.matches("[a-z0-9_.-]{1,64}");
    }

    String get(String key) {
        return validKey(key) ? data.getString(key, null) : null;
    }

    boolean put(String key, String value) {
        if (!validKey(key)) return false;
        // A null value deletes the key and still counts as success; apply writes asynchronously,
        // so the call returns before the data reaches disk.
        if (value == null) data.edit().remove(key).apply();
        else if (value.length() <= MAX_VALUE_CHARS) data.edit().putString(key, value).apply();
        else return false;
        return true;
    }

    JSONObject exportAll() throws JSONException {
        JSONObject output = new JSONObject();
        // Values are read back as strings, which is the only type put stores.
        for (String key : data.getAll().keySet()) output.put(key, data.getString(key, null));
        return output;
    }

    void clearAll() {
        data.edit().clear().apply();
        // Only the files inside the gallery are deleted, not the folder; listFiles returns null
        // when the folder does not exist yet.
        File[] files = gallery.listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    long storageBytes() {
        long size = 0;
        // An estimate at two bytes per char: a 1000-char value adds 2000, and drawing files add
        // their real length.
        for (Object value : data.getAll().values()) size += String.valueOf(value).length() * 2L;
        File[] files = gallery.listFiles();
        if (files != null) for (File file : files) size += file.length();
        return size;
    }

    String saveDrawing(String dataUrl) throws IOException {
        if (dataUrl == null || !dataUrl.startsWith("data:image/png;base64,")) {
            throw new IOException("Formato inválido");
        }
        // Malformed base64 makes Base64.decode throw IllegalArgumentException rather than
        // IOException.
        byte[] png = Base64.decode(dataUrl.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        // Requires 8 to 3 MiB of decoded bytes that start with the first four bytes of the PNG
        // signature.
        if (png.length > MAX_DRAWING_BYTES || png.length < 8 || (png[0] & 255) != 137 || png[1] != 80
                || png[2] != 78 || png[3] != 71) {
            throw new IOException("Imagem inválida");
        }
        if (!gallery.isDirectory() && !gallery.mkdirs()) throw new IOException("Sem pasta");
        File[] files = gallery.listFiles();
        // Every file in the folder counts toward the 200 limit, whatever its name.
        if (files != null && files.length >= MAX_DRAWINGS) throw new IOException("Galeria cheia");
        // The id is "d" plus epoch milliseconds; listDrawings parses the digits back out as the
        // date, so "d42" lists with date 42.
        String id = "d" + System.currentTimeMillis();
        try (FileOutputStream output = new FileOutputStream(new File(gallery, id + ".png"))) {
            output.write(png);
        }
        return id;
    }

    JSONArray listDrawings() throws JSONException {
        JSONArray output = new JSONArray();
        // Only names shaped like saved drawings are listed.
        File[] files = gallery.listFiles((dir, name) -> name.matches("d[0-9]+\\.png"));
        if (files == null) return output;
        // Names are compared as strings in reverse, which puts newest first as long as the ids
        // have the same number of digits.
        Arrays.sort(files, (first, second) -> second.getName().compareTo(first.getName()));
        for (File file : files) {
            String id = file.getName().replace(".png", "");
            output.put(new JSONObject().put("id", id).put("date", Long.parseLong(id.substring(1)))
                    .put("bytes", file.length()));
        }
        return output;
    }

    String loadDrawing(String id) throws IOException {
        File file = drawingFile(id);
        // The buffer is sized from the length at open time; if the file ends early, the read loop
        // stops and the remaining bytes stay zero.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        // NO_WRAP keeps line breaks out of the data URL.
        return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    boolean deleteDrawing(String id) throws IOException {
        return drawingFile(id).delete();
    }

    private File drawingFile(String id) throws IOException {
        // "d" plus 1 to 15 digits only, so no path separators can reach the file name; a missing
        // file throws instead of returning false.
        if (id == null || !id.matches("d[0-9]{1,15}")) throw new IOException("Id inválido");
        File file = new File(gallery, id + ".png");
        if (!file.isFile()) throw new IOException("Não encontrado");
        return file;
    }
}
