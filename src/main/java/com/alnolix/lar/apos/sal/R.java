package com.alnolix.lar.apos.sal;

public final class R {
}
