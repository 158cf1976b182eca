/*
 * Empty abstract base type with no members.
 */
package net.torvabex.bydauto.companion;

public abstract class CompanionBase {
}
