/*
 * Builds a multipart/form-data POST from two ordered maps filled by addParam and addImage. getBody
 * writes every text part, then every file part with its bytes copied from disk, then the closing
 * boundary, all into one in-memory buffer; getBodyContentType announces the same boundary. The
 * response goes through the Jackson parsing of the base class.
 */
package ru.velronex.shobla.utils.internet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.velronex.shobla.utils.internet.jackson.JacksonRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/**
 * POSTs JPEG files and text params as multipart/form-data; the answer is parsed like any Jackson
 * request.
 */
public class MultipartRequest<T> extends JacksonRequest<T> {
  private final static int TIMEOUT_SECS = 30;
  /**
   * Set once when the class loads and shared by every request; the header and the body both use
   * this value.
   */
  private final static String BOUNDARY = "ShoblaBoundary" + System.currentTimeMillis();
  private final static String LINE_END = "\r\n";

  /**
   * Insertion order is kept so parts go out in the order they were added; a repeated key replaces
   * the earlier value.
   */
  private final Map<String, String> mImages = new LinkedHashMap<String, String>();
  private final Map<String, String> mParams = new LinkedHashMap<String, String>();

  public MultipartRequest(final String url, final JacksonRequestListener<T> listener) {
    // Always a POST with a 30-second timeout.
    super(TIMEOUT_SECS, Method.POST, url, listener);
  }

  /**
   * Sends the JPEG file at path as the part named key.
   */
  public void addImage(final String key, final String path) {
    mImages.put(key, path);
  }

  public void addParam(final String key, final String value) {
    mParams.put(key, value);
  }

  @Override public String getBodyContentType() {
    return "multipart/form-data; boundary=" + BOUNDARY;
  }

  /**
   * A file that can't be read fails the request.
   */
  @Override public byte[] getBody() {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // Text parts come first, each as boundary, disposition header, blank line, value.
      for (final Map.Entry<String, String> param : mParams.entrySet()) {
        write(out, "--" + BOUNDARY + LINE_END
            + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
            + param.getValue() + LINE_END);
      }
      // Each file part is sent as image/jpeg whatever the file holds, named by its last path
      // segment.
      for (final Map.Entry<String, String> image : mImages.entrySet()) {
        final File file = new File(image.getValue());
        write(out, "--" + BOUNDARY + LINE_END
            + "Content-Disposition: form-data; name=\"" + image.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END
            + "Content-Type: image/jpeg" + LINE_END + LINE_END);
        // A missing or unreadable file throws here, and the catch below turns it into a
        // RuntimeException.
        final InputStream in = new FileInputStream(file);
        try {
          final byte[] buffer = new byte[8192];
          int read;
          // The file is copied in 8 KB chunks, but the whole body still ends up in memory.
          while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
          }
        } finally {
          in.close();
        }
        // CRLF ends the file data before the next boundary.
        write(out, LINE_END);
      }
      // The closing delimiter is the boundary followed by "--".
      write(out, "--" + BOUNDARY + "--" + LINE_END);
    } catch (final IOException e) {
      throw new RuntimeException(e);
    }
    return out.toByteArray();
  }

  private static void write(final ByteArrayOutputStream out, final String text) throws IOException {
    // Headers and values are encoded as UTF-8.
    out.write(text.getBytes("UTF-8"));
  }
}
