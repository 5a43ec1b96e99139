/*
 * Receives the local User once the chat can be opened.
 */
package it.calsavan.calsavan.utils;

import it.calsavan.calsavan.data.User;

public interface IStartChatResponse {
    void Start(User user);
}
