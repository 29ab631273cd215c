/*
 * Compares elements by casting each to Message, so elements of any other type throw.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.util.Comparator

// Orders messages by server time, newest first
class MessageTimeComparator<T> : Comparator<T> {
    override fun compare(
        lhs: T,
        rhs: T
    ): Int {
        // The arguments are swapped to give descending order, and a null time sorts after any set
        // time.
        return compareValues(
            (rhs as Message?)?.serverTime,
            (lhs as Message?)?.serverTime
        )
    }
}
