/*
 * Holds one shared composable lambda per field, each built once through composableLambdaInstance
 * from the Compose runtime and then reused wherever the telecaller screens pass that content. The
 * fields share no mutable state and need no call order: Kotlin creates the whole object, and with
 * it all forty-five instances in declaration order, the first time any field is read. Function3
 * fields take one leading argument before the Composer and the Int change flags, while Function2
 * fields take only the Composer and the flags. Each field's block is the backticked object named
 * on its own line.
 */
package com.galsavel.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, remembered composable lambda instances used by the telecaller screens.
object `ComposableSingletons$TelecallerScreensKt` {
    /**
     * The first argument is the integer key the runtime uses when it starts this lambda's restart
     * group, so changing it changes the group identity the content is composed under. The second
     * argument, false, makes the instance untracked: it does not record the recompose scopes that
     * invoke it, so it is not meant to be swapped later through update.
     */
    internal val lambda_1: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1876967446, false, `ComposableSingletons$TelecallerScreensKt$1`)
    /**
     * The number after the last dollar sign in a block's name does not follow the field number;
     * here lambda_2 takes block 12, so match fields to blocks by the name written on each line,
     * never by position.
     */
    internal val lambda_2: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-915404929, false, `ComposableSingletons$TelecallerScreensKt$12`)
    internal val lambda_3: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1845373757, false, `ComposableSingletons$TelecallerScreensKt$23`)
    internal val lambda_4: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1938344421, false, `ComposableSingletons$TelecallerScreensKt$34`)
    /**
     * Fields lambda_5 through lambda_9 take the five consecutive blocks 41 to 45, the highest
     * suffixes in the object, before the numbering drops back to 2 at lambda_10.
     */
    internal val lambda_5: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(314148405, false, `ComposableSingletons$TelecallerScreensKt$41`)
    internal val lambda_6: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(180096632, false, `ComposableSingletons$TelecallerScreensKt$42`)
    internal val lambda_7: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1985172556, false, `ComposableSingletons$TelecallerScreensKt$43`)
    /**
     * First Function2 field: callers invoke it with only the Composer and the change flags and
     * pass no leading argument, unlike the Function3 fields on either side.
     */
    internal val lambda_8: Function2<Composer, Int, Any?> = composableLambdaInstance(200224493, false, `ComposableSingletons$TelecallerScreensKt$44`)
    internal val lambda_9: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1335591165, false, `ComposableSingletons$TelecallerScreensKt$45`)
    /**
     * From here the block suffixes restart at 2 and rise by one per field, skipping each suffix
     * already taken above: 12, 23, 34 and 41 to 45. For example, lambda_19 takes 11, and lambda_20
     * then jumps to 13.
     */
    internal val lambda_10: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1984183935, false, `ComposableSingletons$TelecallerScreensKt$2`)
    internal val lambda_11: Function2<Composer, Int, Any?> = composableLambdaInstance(-542181867, false, `ComposableSingletons$TelecallerScreensKt$3`)
    internal val lambda_12: Function2<Composer, Int, Any?> = composableLambdaInstance(-1923553168, false, `ComposableSingletons$TelecallerScreensKt$4`)
    internal val lambda_13: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(236989126, false, `ComposableSingletons$TelecallerScreensKt$5`)
    internal val lambda_14: Function2<Composer, Int, Any?> = composableLambdaInstance(-2143607833, false, `ComposableSingletons$TelecallerScreensKt$6`)
    internal val lambda_15: Function2<Composer, Int, Any?> = composableLambdaInstance(1999682341, false, `ComposableSingletons$TelecallerScreensKt$7`)
    internal val lambda_16: Function2<Composer, Int, Any?> = composableLambdaInstance(-1790682036, false, `ComposableSingletons$TelecallerScreensKt$8`)
    internal val lambda_17: Function2<Composer, Int, Any?> = composableLambdaInstance(698781965, false, `ComposableSingletons$TelecallerScreensKt$9`)
    internal val lambda_18: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1829860433, false, `ComposableSingletons$TelecallerScreensKt$10`)
    internal val lambda_19: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1589058632, false, `ComposableSingletons$TelecallerScreensKt$11`)
    internal val lambda_20: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1175548781, false, `ComposableSingletons$TelecallerScreensKt$13`)
    internal val lambda_21: Function2<Composer, Int, Any?> = composableLambdaInstance(-1473376577, false, `ComposableSingletons$TelecallerScreensKt$14`)
    /**
     * lambda_22 returns to Function3, so the type must be read per line; the field name gives no
     * hint whether a leading argument is expected.
     */
    internal val lambda_22: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-2035333408, false, `ComposableSingletons$TelecallerScreensKt$15`)
    internal val lambda_23: Function2<Composer, Int, Any?> = composableLambdaInstance(1589998602, false, `ComposableSingletons$TelecallerScreensKt$16`)
    internal val lambda_24: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1644246284, false, `ComposableSingletons$TelecallerScreensKt$17`)
    internal val lambda_25: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1229523407, false, `ComposableSingletons$TelecallerScreensKt$18`)
    internal val lambda_26: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(701602227, false, `ComposableSingletons$TelecallerScreensKt$19`)
    internal val lambda_27: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-761625484, false, `ComposableSingletons$TelecallerScreensKt$20`)
    internal val lambda_28: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-423337934, false, `ComposableSingletons$TelecallerScreensKt$21`)
    internal val lambda_29: Function2<Composer, Int, Any?> = composableLambdaInstance(-2117662451, false, `ComposableSingletons$TelecallerScreensKt$22`)
    /**
     * The suffix here jumps from 22 to 24 because block 23 already belongs to lambda_3.
     */
    internal val lambda_30: Function2<Composer, Int, Any?> = composableLambdaInstance(516633868, false, `ComposableSingletons$TelecallerScreensKt$24`)
    internal val lambda_31: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-491561087, false, `ComposableSingletons$TelecallerScreensKt$25`)
    internal val lambda_32: Function2<Composer, Int, Any?> = composableLambdaInstance(439028668, false, `ComposableSingletons$TelecallerScreensKt$26`)
    internal val lambda_33: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1111661181, false, `ComposableSingletons$TelecallerScreensKt$27`)
    internal val lambda_34: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1348638220, false, `ComposableSingletons$TelecallerScreensKt$28`)
    internal val lambda_35: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1044224247, false, `ComposableSingletons$TelecallerScreensKt$29`)
    internal val lambda_36: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1794553619, false, `ComposableSingletons$TelecallerScreensKt$30`)
    internal val lambda_37: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1092687727, false, `ComposableSingletons$TelecallerScreensKt$31`)
    internal val lambda_38: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(94508976, false, `ComposableSingletons$TelecallerScreensKt$32`)
    internal val lambda_39: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1630099346, false, `ComposableSingletons$TelecallerScreensKt$33`)
    /**
     * lambda_40 to lambda_42 form the final run of Function2 fields, with blocks 35 to 37 after 34
     * was skipped for lambda_4.
     */
    internal val lambda_40: Function2<Composer, Int, Any?> = composableLambdaInstance(-858827319, false, `ComposableSingletons$TelecallerScreensKt$35`)
    internal val lambda_41: Function2<Composer, Int, Any?> = composableLambdaInstance(1889666028, false, `ComposableSingletons$TelecallerScreensKt$36`)
    internal val lambda_42: Function2<Composer, Int, Any?> = composableLambdaInstance(-2105385181, false, `ComposableSingletons$TelecallerScreensKt$37`)
    internal val lambda_43: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-2039332783, false, `ComposableSingletons$TelecallerScreensKt$38`)
    internal val lambda_44: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-2101749365, false, `ComposableSingletons$TelecallerScreensKt$39`)
    /**
     * Last instance created during the object's initialization. A new field needs both its own key
     * and its own block; reusing an existing block name would make two fields run the same content
     * under different keys.
     */
    internal val lambda_45: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-71978921, false, `ComposableSingletons$TelecallerScreensKt$40`)
}
