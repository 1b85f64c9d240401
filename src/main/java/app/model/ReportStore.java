/*
 * Keeps named groups of Navaid entries, keyed by code in insertion order, alongside lists of
 * Assignment records, and answers lookups over both. The group map is what getAllEntries,
 * findEntry, findGroupOf and the country filter walk, while search walks groupLists and uses
 * findEntry to reach each assignment's parent entry. Search results are the filtered assignments
 * without a standard, followed by at most one standard variant per id, or every variant when no
 * default is asked for.
 */
package app.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReportStore {
  public String title;
  public int entryCount;
  public String source;
  public HashMap metadata;
  public HashMap entriesByKey;
  public ArrayList pendingList;
  public String ownerName;
  public String ownerCode;
  public HashMap typeMap;
  public HashSet excludedSet;
  public HashSet includedSet;
  public ArrayList groupLists;
  /**
   * Insertion-ordered, so getAllEntries and getGroupList return groups in the order they were put.
   */
  public LinkedHashMap groups;
  public HashMap groupAliases;
  
  public ArrayList orderedList;
  public HashMap cacheMap;
  public HashSet seenIds;
  
  public boolean dirty;
  public boolean customUnits;
  
  public File file;
  
  /**
   * Only seenIds, groupLists, groups and groupAliases are created here; the other collection
   * fields except curricula start as null.
   */
  public ReportStore(String title, String source) {
    this.title = title;
    this.source = source;
    seenIds = new HashSet();
    groupLists = new ArrayList();
    groups = new LinkedHashMap();
    groupAliases = new HashMap();
  }
  
  public ArrayList getAllEntries() {
    ArrayList list = new ArrayList();
    
    Iterator it = groups.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      User group = (User) entry.getValue();
      list.addAll(group.tokens);
    }
    
    return list;
  }
    
  /**
   * Linear scan over every group's tokens comparing uuid, returning the first match or null; a
   * null return makes the search filters that dereference it throw, and the catch then skips that
   * assignment.
   */
  public Navaid findEntry(UUID id) {
    ArrayList group = new ArrayList();
    for (Map.Entry child : (Set<Map.Entry>) groups.entrySet()) {
      for (Navaid entry : (ArrayList<Navaid>) ((User) child.getValue()).tokens) {
        if (entry.uuid.equals(id)) {
          return entry;
        }
      }
    }
    return null;
  }
  
  public ArrayList getActiveEntries(User group) {
    ArrayList out = new ArrayList();
    for (Navaid entry : (ArrayList<Navaid>) group.tokens) {
      // Collects the entries whose active flag is false.
      if (!entry.active) {
        out.add(entry);
      }
    }
    return out;
  }
  
  public User findGroupOf(Navaid entry) {
    for (Map.Entry child : (Set<Map.Entry>) groups.entrySet()) {
      // Uses the token list's contains, so the first group holding an equal entry wins.
      if (((User) child.getValue()).tokens.contains(entry)) {
        return (User) child.getValue();
      }
    }
    return null;
  }
  
  public User getGroup(String code) {
    return (User) groups.get(code);
  }
  
  public HashMap getGroups() {
    return groups;
  }
  
  public ArrayList search(AirportRecord query) {
    ArrayList out = new ArrayList();
    HashMap lookup = new HashMap();
    // A null query returns every assignment from every list, with no filtering or standard
    // selection.
    if (query == null) {
      Iterator i = groupLists.iterator();
      while (i.hasNext()) {
        out.addAll((ArrayList) i.next());
      }
    }
    else {
      Iterator itGroups = groupLists.iterator();
      while (itGroups.hasNext()) {
        ArrayList assignment = (ArrayList) itGroups.next();
        
        Iterator itFiles = assignment.iterator();
        while (itFiles.hasNext()) {
          Assignment current = (Assignment) itFiles.next();
          
          //Filter by the query; entries that fail any check are skipped
          try {
            if (query.guid != null && !current.id.equals(query.guid)) {
              continue;
            }
            if (query.parentGuid != null && !current.parentId.equals(query.parentGuid)) {
              continue;
            }
            // The city, code and name filters all compare, ignoring case, against the parent entry
            // found by parentId.
            if (query.city != null && !findEntry(current.parentId).owner.equalsIgnoreCase(query.city)) {
              continue;
            }
            if (query.code != null) {
              Navaid local = findEntry(current.parentId);
              if (!query.code.equalsIgnoreCase(local.wikiUrl)) {
                continue;
              }
            }
            if (query.name != null) {
              Navaid local = findEntry(current.parentId);
              if (!query.name.equalsIgnoreCase(local.operator)) {
                continue;
              }
            }
            if (query.country != null) {
              boolean countryMatch = false;
              // The country is a group code; the assignment passes if that group holds an entry
              // whose uuid is its parentId.
              User group = getGroup(query.country);
              if (group != null) {
                for (Navaid record : (ArrayList<Navaid>) group.tokens) {
                  if (record.uuid.equals(current.parentId)) {
                    countryMatch = true;
                  }
                }
              }
              
              if (!countryMatch) {
                continue;
              }
            }
            
            if (query.aliases != null && query.aliases.length > 0) {
              boolean match = false;
              for (String a : query.aliases) {
                // The category is trimmed and compared case-insensitively with each alias.
                if (current.category.trim().equalsIgnoreCase(a)) {
                  match = true;
                }
              }
              
              if (!match) {
                continue;
              }
            }
            if (query.tags.isEmpty()) {
              // An empty tag collection applies no tag filter.
              ;
            }
            else {
              boolean tagMatch = false;
              Iterator i = query.tags.iterator();
              while (i.hasNext()) {
                DownloadState atom = (DownloadState) i.next();
                if (current.location.equals(atom)) {
                  tagMatch = true;
                }
              }
              
              if (!tagMatch) {
                continue;
              }
            }
            
            //Cache entries that carry a standard, keyed by id, to resolve later
            if (current.standard != null) {
              // The inner map is keyed by standard, so a later assignment with the same id and
              // standard replaces the earlier one.
              if (!lookup.containsKey(current.id)) {
                lookup.put(current.id, new HashMap());
              }
              ((HashMap) lookup.get(current.id)).put(current.standard, current);
              continue;
            }
            
            //Add entry to result list.
            out.add(current);
          }
          catch (Exception e) {
            // Any exception while checking, such as a parent id with no entry, skips this
            // assignment.
            continue;
          }
        }
      }
      
      //Select one entry per id from the cache, preferring the requested standard and falling back to FAA.
      if (query.defaultType != null) {
        Iterator itCacheRoot = lookup.entrySet().iterator();
        while (itCacheRoot.hasNext()) {
          Map.Entry current = (Map.Entry) itCacheRoot.next();
          // Example: an id cached under FAA and ICAO gives the ICAO one for default ICAO and the
          // FAA one for any default not present; an id cached only under ICAO with default EASA
          // adds nothing.
          if (((HashMap) current.getValue()).containsKey(query.defaultType)) {
            out.add((Assignment) ((HashMap) current.getValue()).get(query.defaultType));
          }
          else if (((HashMap) current.getValue()).containsKey("FAA")) {
            out.add((Assignment) ((HashMap) current.getValue()).get("FAA"));
          }
        }
      }
      else {
        Iterator itCacheRoot = lookup.entrySet().iterator();
        while (itCacheRoot.hasNext()) {
          Map.Entry current = (Map.Entry) itCacheRoot.next();
          // Without a default, every cached standard of every id is added, in HashMap iteration
          // order.
          Iterator itCacheStandards = ((HashMap) current.getValue()).keySet().iterator();
          while (itCacheStandards.hasNext()) {
            String alias = (String) itCacheStandards.next();
            out.add((Assignment) ((HashMap) current.getValue()).get(alias));
          }
        }
      }
    }
    
    return out;
  }
  
  public ArrayList getGroupList() {
    // Returns a new list, though it holds the same group objects as the map.
    return new ArrayList(groups.values());
  }

  public HashMap curricula = new HashMap();
  public HashMap lessonModes;
}
