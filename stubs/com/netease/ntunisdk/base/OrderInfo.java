package com.netease.ntunisdk.base;

// Stand-in for the SDK host's order; this channel takes no payments (INNER_MODE_NO_PAY).
public class OrderInfo {
}
