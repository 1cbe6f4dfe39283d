/*
 * Declares an empty class in the sale-daily helper package.
 */
package yrpg.slm.exp.task.saleDailyHelper;

public class Retail {
}
