// Stand-in for DataFixerUpper: the single empty value.
package com.mojang.datafixers.util;

public enum Unit { INSTANCE }
