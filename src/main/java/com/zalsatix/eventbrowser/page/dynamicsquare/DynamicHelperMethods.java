/*
 * Ranks Attribute entries by how well their discriminators fit the current device. filterManifest
 * drops entries of unknown type, builds one preference list per discriminator class from the
 * activity's orientation, tablet flag, screen density and memory state, then adds to each entry's
 * score for every class it matches. It returns a new list sorted best first.
 */
package com.zalsatix.eventbrowser.page.dynamicsquare;

import android.app.ActivityManager;
import android.content.Context;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DynamicHelperMethods {

  private final static int TOTAL_SORE = 100;
  private final static int DENOMINATOR = DiscriminatorClasses.values().length;
  /**
   * Integer division: with five discriminator classes, RATIO is 20 and a perfect match scores 100.
   */
  private final static int RATIO = TOTAL_SORE / DENOMINATOR;

  public static List<Attribute> filterManifest(List<Attribute> dynamicNodes, IliActivity activity) {

    dynamicNodes = filterByType(dynamicNodes);

    HashMap<DiscriminatorClasses, List<DiscriminatorClasses.SupportedTypes>>
        localSupportedTypes = getLocalTypePreferences(activity);

    for (Attribute typeData : dynamicNodes) {

      Set<String> discriminatorsCurrentNode = typeData.getDiscriminator();

      double currentScore = 0;

      for (DiscriminatorClasses classType : DiscriminatorClasses.values()) {

        List<DiscriminatorClasses.SupportedTypes> value =
            localSupportedTypes.get(classType);

        // Only the first matching preference in a class counts, and earlier positions score more.
        // The map holds a list for every class, so value is never null.
        for (int i = 0; i < value.size(); i++) {
          if (discriminatorsCurrentNode.contains(value.get(i).getType())) {
            // RATIO / (i + 1) is integer division before widening, so with RATIO 20 the third
            // preference (i = 2) adds 6, not 6.67.
            double ratio = RATIO / (i + 1);
            currentScore += ratio;
            break;
          }
        }
      }
      typeData.setScore(currentScore);
    }

    // Sorts in descending order of score; Collections.sort is stable, so entries with equal scores
    // keep their filtered order.
    Collections.sort(dynamicNodes, new Comparator<Attribute>() {
      public int compare(Attribute one, Attribute other) {
        if (one.getScore() == other.getScore())
          return 0;

        return (one.getScore() > other.getScore()) ? -1 : 1;
      }
    });

    return dynamicNodes;
  }

  private static List<Attribute> filterByType(List<Attribute> nodes) {
    List<Attribute> filteredList = new ArrayList<>();
    for (Attribute typeData : nodes) {
      // Entries whose type DynamicTypes does not recognise are dropped before scoring.
      if (DynamicTypes.getEnumFromType(typeData.getType()) == null)
        continue;

      filteredList.add(typeData);
    }
    return filteredList;
  }

  private static HashMap<DiscriminatorClasses, List<DiscriminatorClasses.SupportedTypes>>
      getLocalTypePreferences(IliActivity activity) {

    HashMap<DiscriminatorClasses, List<DiscriminatorClasses.SupportedTypes>>
        localSupportedTypes = new HashMap<>();

    for (DiscriminatorClasses classType : DiscriminatorClasses.values()) {

        localSupportedTypes.put(classType,
            getSortedListOfSupportedTypes(activity, classType));
    }

    return localSupportedTypes;
  }

  private static List<DiscriminatorClasses.SupportedTypes>
      getSortedListOfSupportedTypes(IliActivity activity, DiscriminatorClasses type) {

    List<DiscriminatorClasses.SupportedTypes> preferences = new ArrayList<>();

    // Each class yields one preferred type except RESOLUTION, which yields every density ordered
    // by nearness to the device's own.
    switch (type) {
      case OS:
        preferences.add(DiscriminatorClasses.SupportedTypes.ANDROID);
        break;

      case ORIENTATION:
        if (activity.isScreenLandscape()) {
          preferences.add(DiscriminatorClasses.SupportedTypes.LANDSCAPE);
        } else {
          preferences.add(DiscriminatorClasses.SupportedTypes.PORTRAIT);
        }
        break;

      case DEVICE_TYPE:
        if (activity.getResources().getBoolean(R.bool.isTablet)) {
          preferences.add(DiscriminatorClasses.SupportedTypes.TABLET);
        } else {
          preferences.add(DiscriminatorClasses.SupportedTypes.PHONE);
        }
        break;

      case RESOLUTION:
        DiscriminatorClasses.SupportedTypes currentDeviceDensity =
            getDensityName(activity);
        List<DiscriminatorClasses.SupportedTypes> values =
            DiscriminatorClasses.RESOLUTION.getSupportedTypes();

        List<DiscriminatorClasses.SupportedTypes> densities =
            new ArrayList<>(values.size());

        // With supported types [A, B, C, D, E] and the device at C (index 2), the order becomes C,
        // D, B, E, A, taking the next higher index before the next lower one. If the device
        // density is not listed, indexOf gives -1 and the list follows it in its listed order.
        densities.add(0, currentDeviceDensity);
        int currentDeviceDensityIndex = values.indexOf(currentDeviceDensity);
        int upperBound = currentDeviceDensityIndex - 1;
        int lowerBound = currentDeviceDensityIndex + 1;

        int idx = 1;
        do {
          if (lowerBound < values.size() && idx < values.size()) {
            densities.add(idx++, values.get(lowerBound));
          }

          if (upperBound >= 0 && idx < values.size()) {
            densities.add(idx++, values.get(upperBound));
          }

          lowerBound++;
          upperBound--;
        } while (lowerBound < values.size() || upperBound >= 0);
        // Returns directly, so the shared preferences list stays unused for this class.
        return densities;

      case MEMORY:
        preferences.add(getMemoryAvailable(activity));
        break;
    }
    return preferences;
  }

  private static DiscriminatorClasses.SupportedTypes getMemoryAvailable(IliActivity activity) {
    ActivityManager am =
        (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    // Without an ActivityManager, mi keeps its default lowMemory of false, so HIGH_MEMORY is
    // returned.
    if (am != null) {
      am.getMemoryInfo(mi);
    }
    return mi.lowMemory ? DiscriminatorClasses.SupportedTypes.LOW_MEMORY
        : DiscriminatorClasses.SupportedTypes.HIGH_MEMORY;
  }

  private static DiscriminatorClasses.SupportedTypes getDensityName(IliActivity activity) {
    final float density = activity.getResources().getDisplayMetrics().density;

    // Thresholds are checked from highest down: a density of 2.625 gives XHDPI, and anything below
    // 1.0 gives LDPI.
    if (density >= 4.0) {
      return DiscriminatorClasses.SupportedTypes.XXXHDPI;
    }
    if (density >= 3.0) {
      return DiscriminatorClasses.SupportedTypes.XXHDPI;
    }
    if (density >= 2.0) {
      return DiscriminatorClasses.SupportedTypes.XHDPI;
    }
    if (density >= 1.5) {
      return DiscriminatorClasses.SupportedTypes.HDPI;
    }
    if (density >= 1.0) {
      return DiscriminatorClasses.SupportedTypes.MDPI;
    }
    return DiscriminatorClasses.SupportedTypes.LDPI;
  }
}
