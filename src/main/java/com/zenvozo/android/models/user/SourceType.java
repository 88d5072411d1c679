/*
 * Payment source kinds, stored in Firestore by constant name.
 */
package com.zenvozo.android.models.user;

enum SourceType {
    TOKEN,
    CUSTOMER,
    BALANCE;
}
