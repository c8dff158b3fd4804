package com.norlalix.kuangsdk;

public final class R {
    private R() { }
}
