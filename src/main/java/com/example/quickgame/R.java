package com.example.quickgame;

public final class R {
    private R(){}
}
