package com.alnolix.lar.bc;

public final class R {
}
