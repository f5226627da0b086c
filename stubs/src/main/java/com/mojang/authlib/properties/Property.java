// Stand-in for Mojang's authlib: a named profile property (such as a skin texture).
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) { this(name, value, null); }
    public boolean hasSignature() { return signature != null; }
}
