package app.work.task

object ResultPassThrough : io.reactivex.functions.Function<io.reactivex.Single<*>, io.reactivex.Single<*>> {
    /**
     * Returns its argument unchanged.
     */
    override fun apply(t: io.reactivex.Single<*>) = t
}
