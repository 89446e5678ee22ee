/*
 * JVM memory figures in bytes from the memory bean: heap used, heap committed, and heap committed
 * plus committed non-heap memory as the total.
 */
package com.elnoto.libraries.utils;

import java.lang.management.ManagementFactory;

public class ProcessUtils {

    public static long getTomcatMemoryUsage() {
	return getHeapAllocated() + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getCommitted();
    }

    public static long getHeapUsed() {
	return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    public static long getHeapAllocated() {
	return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
    }
}
