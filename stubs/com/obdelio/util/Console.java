// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.util;

/**
 * Where a plug-in reports messages; the editor hands one in.
 */
public interface Console {
    enum MessageType { WARNING, ERROR }

    void showMessage(String message, MessageType type);
}
