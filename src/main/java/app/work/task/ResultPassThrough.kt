package app.work.task

object ResultPassThrough : l.a.y.e<l.a.r_2, l.a.r_2> {
    /**
     * Returns its argument unchanged.
     */
    override fun f(t: l.a.r_2) = t
}
