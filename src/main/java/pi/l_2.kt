package pi

object l_2 {
    /** True when the string is null or empty. */
    fun n(value: CharSequence?): Boolean = value.isNullOrEmpty()
}
