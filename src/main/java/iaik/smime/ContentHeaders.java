package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

/**
 * Holds the headers to be applied to the inner content of an S/MIME object
 * (the "content content" transfer encoding and headers).
 */
class ContentHeaders {

  private String transferEncoding;
  private Header[] headers;

  /**
   * Creates an empty header store.
   */
  ContentHeaders() {
  }

  /**
   * Stores the Content-Transfer-Encoding of the inner content.
   *
   * @param cte the transfer encoding
   * @return true if the stored value changed
   */
  boolean setTransferEncoding(String cte) {
    // Both null counts as unchanged, so the result is false.
    if (cte == null ? transferEncoding == null : cte.equals(transferEncoding)) {
      return false;
    }
    transferEncoding = cte;
    return true;
  }

  /**
   * Stores additional headers of the inner content.
   *
   * @param newHeaders the headers
   * @return true if the stored headers changed
   */
  boolean setHeaders(Header[] newHeaders) {
    // Same means both null, or the same length with a header-by-header match in the same order.
    // Names match ignoring case; values match as text.
    boolean same = (newHeaders == null) ? headers == null
        : (headers != null && headers.length == newHeaders.length);
    for (int i = 0; same && newHeaders != null && i < newHeaders.length; i++) {
      same = newHeaders[i].getName().equalsIgnoreCase(headers[i].getName())
          && String.valueOf(newHeaders[i].getValue()).equals(String.valueOf(headers[i].getValue()));
    }
    if (same) {
      return false;
    }
    // The array is cloned so later changes to the caller's array do not show here. The Header
    // objects themselves are shared.
    headers = (newHeaders == null) ? null : (Header[]) newHeaders.clone();
    return true;
  }

  /**
   * Returns the stored headers, including the Content-Transfer-Encoding.
   *
   * @return the headers, or null if none are stored
   */
  InternetHeaders getHeaders() {
    // Null, not an empty InternetHeaders, when nothing was stored.
    if (headers == null && transferEncoding == null) {
      return null;
    }
    InternetHeaders ih = new InternetHeaders();
    if (headers != null) {
      for (int i = 0; i < headers.length; i++) {
        ih.addHeader(headers[i].getName(), headers[i].getValue());
      }
    }
    if (transferEncoding != null) {
      // Done after the loop so the stored encoding replaces any Content-Transfer-Encoding among
      // the headers.
      ih.setHeader("Content-Transfer-Encoding", transferEncoding);
    }
    return ih;
  }
}
