/*
 * Declares an article type with no fields or members.
 */
package com.zoho.livechat.android.models

class SalesIQArticle
