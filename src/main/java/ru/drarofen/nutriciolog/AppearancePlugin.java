/*
 * Registers NutritionAppearance with Capacitor as a plugin that adds no methods of its own.
 */
package ru.drarofen.nutriciolog;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NutritionAppearance")
public class AppearancePlugin extends Plugin {}
