package ru.selrodor.ar;

public final class R {

    private R() {
    }
}
