package com.valrovio.es;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** chi apre un payload push ricevuto mentre l'app è aperta; null quando non c'è. */
public final class RootActivity {
    public static Function1<JSONObject, Unit> pendingOpener;

    private RootActivity() {
    }
}
