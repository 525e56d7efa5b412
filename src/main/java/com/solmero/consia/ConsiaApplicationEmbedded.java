package com.solmero.consia;

public final class ConsiaApplicationEmbedded extends ConsiaApplication {
}
