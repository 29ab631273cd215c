package com.zoho.livechat.android

/** The item kept in the in-memory store. */
class q_2
