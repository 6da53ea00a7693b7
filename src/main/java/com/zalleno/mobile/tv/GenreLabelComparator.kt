package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Genre

/** Orders genres A–Z by label. */
private class GenreLabelComparator : Comparator<Genre> {
    /**
     * Raw String order, so case and accents matter: "Ácción" sorts after "Zombi".
     */
    override fun compare(a: Genre, b: Genre): Int = compareValues(a.label, b.label)
}
