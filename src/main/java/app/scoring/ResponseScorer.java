package app.scoring;

import app.generator.SpeechState;
import app.generator.SpokenText;
import app.model.Answer;
import app.model.BestMatch;
import app.model.BestMatchComparator;
import app.model.Category;
import app.model.InputMode;
import app.model.NamedTally;
import app.model.SpeechTrack;
import me.xdrop.fuzzywuzzy.FuzzySearch;
import org.apache.commons.codec.language.DoubleMetaphone;
import org.apache.commons.codec.language.Metaphone;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Abstract class that provides methods to score user responses. The responses are made up
 * of one or more expected/acceptable answers. The best match is picked from the scored
 * candidate transcriptions of a {@link SpeechTrack}.
 */
public abstract class ResponseScorer
{
    /**
	 * Score each candidate transcription of the specified {@link SpeechTrack} against the
	 * expected responses, using a series of heuristics to try to match it to an expected
	 * or pre-sanctioned response. For each possible response, generate a score. When all
	 * candidate transcriptions have been processed in this way, return the first one after
	 * sorting with {@link BestMatchComparator}. A log of the scoring is written to the
	 * track's buffer.
	 */
    public static BestMatch pickBestMatch(SpeechTrack track) {
		// The log buffer is replaced on each call, so it holds only this scoring run.
		track.buffer = new StringBuilder();
		track.buffer.append(String.format("Score threshold for acceptance is %s<br>", track.index));
		track.buffer.append(String.format("Correction count threshold is %s<br>", track.timestamp));
		
    	ArrayList<BestMatch> possibleMatches = new ArrayList<BestMatch>();
		for (String result : track.getItems()) {
			track.buffer.append(String.format("Raw transcription is '<font color=\"#4486FB\">%s</font>'<br>", result));
			track.buffer.append("************************************************<br><br>");
			System.err.println(String.format("Raw transcription is '<font color=\"#4486FB\">%s</font>'<br>", result));
			System.err.println("************************************************");
			// Replacements change result itself, so the reference passed to scoreCandidates is the
			// replaced text.
			if (track.enabled && track.attributes != null) {
				result = SpokenText.applyReplacements(track.attributes, result);
			}
			
			String[] rawTranscriptions = null;
			// With no format, every form returned by splitNumberForms is scored. With a format,
			// only one: the replaced raw text for RAW, parts[0] for DIGITS, parts[1] for EXPANDED.
			if (track.settings.format == null) {
				rawTranscriptions = SpokenText.splitNumberForms(result);
			}
			else {
				String[] parts = SpokenText.splitNumberForms(result);
				switch (track.settings.format) {
					case RAW :
						rawTranscriptions = new String[] { result };
						break;
					case DIGITS :
						rawTranscriptions = new String[] { parts[0] };
						break;
					case EXPANDED :
						rawTranscriptions = new String[] { parts[1] };
						break;
				}
			}
			
			for (int count = 0; count < rawTranscriptions.length; count++) {
				String transcription = rawTranscriptions[count];
				
				track.buffer.append(String.format("Normalized user speech #%d: <font color=\"#4486FB\">%s</font><br>", count + 1, transcription));
				System.err.println("------Normalized user speech: " + transcription + "------");
				// Voice answers are always scored. Text answers are added only in TEXT mode, and
				// all candidates compete in one sort.
				possibleMatches.addAll(scoreCandidates(transcription, result, track.getItemsFor(InputMode.VOICE), track));
				if (track.settings.mode == InputMode.TEXT) {
					possibleMatches.addAll(scoreCandidates(transcription, result, track.getItemsFor(InputMode.TEXT), track));
				}
			}
		}
		// After sorting, the first element is the best match as ordered by BestMatchComparator.
		Collections.sort(possibleMatches, new BestMatchComparator());
		// Requires at least one scored candidate: if no track item produced a match, get(0) throws
		// IndexOutOfBoundsException.
		return possibleMatches.get(0);
    }
    
    /**
     * Perform a keyword search on the user response. The response text is scanned for
     * words contained in the acceptable answers. The score for a single match is 50;
     * the score for a match with a single-word response is 100.
     */
    public static int scoreKeywords(String response, ArrayList<Answer> request) {
    	String acceptable = "";
    	for (Answer answer : request) {
    		acceptable += answer.text;
    	}
    	
    	int score = 0;
    	String r = SpokenText.lowerCase(response);
    	String a = SpokenText.lowerCase(acceptable);
    	String[] keywords = r.split(" ");
    	for (String keyword : keywords) {
    		if (keyword.isEmpty()) {
    			continue;
    		}
    		// This is a substring test over all acceptable answer texts joined with no separator.
    		// Each hit adds 50 with no cap: two hits give 100, three give 150.
    		if (a.contains(keyword)) {
    			score += 50;
    			// A one-word response that hits scores exactly 100.
    			if (keywords.length == 1) {
    				score = 100;
    			}
    		}
    	}
    	return score;
    }

    /**
	 * Check equivalence of two strings based on two phonetic encodings.
	 * 
	 * @param text1 is the subject string
	 * @param text2 is the reference string
	 */
    protected static boolean matchesWord(String text1, String text2) {
    	Metaphone keyEncoder = new Metaphone();
		String t1 = keyEncoder.encode(text1);
		String t2 = keyEncoder.encode(text2);
		// A null reference encoding never matches. The alternate encoder is tried only when the
		// key encodings differ.
		boolean matches = ((t2 != null) && (t2.equals(t1)));
		if (!matches) {
			DoubleMetaphone altEncoder = new DoubleMetaphone();
			t1 = altEncoder.encode(text1);
			t2 = altEncoder.encode(text2);
			matches = ((t2 != null) && (t2.equals(t1)));
		}
		return matches;
}
    
    /**
	 * Process one possible transcription for the specified user audio buffer. Determine
	 * how close this one transcription comes to each expected/acceptable response, and
	 * calculate a score for it.
	 */
    protected static ArrayList<BestMatch> scoreCandidates(String transcription, String reference, ArrayList<ArrayList<Answer>> expectedResponses, SpeechTrack track) {
    	ArrayList<BestMatch> matches = new ArrayList<BestMatch>();
		// With no expected responses for this input mode, nothing is scored and an empty list is
		// returned.
		if (expectedResponses == null) {
			return matches; // Nothing to score; avoid an NPE.
		}
		
		for (int count = 0; count < expectedResponses.size(); count++) {
			// One expected response (e.g., sentence, phrase) is represented as a sequence of one or more Answers.
			// Each Answer represents a word or phrase that is acceptable as part of the response.
			ArrayList<Answer> expectedResponse = expectedResponses.get(count);
			// Collects the answers kept for this expected response; it becomes one BestMatch.
			ArrayList<Answer> answers = new ArrayList<Answer>();
			// Remaining transcription; it carries over from one Answer to the next.
			String candidateText = transcription;
			
			for (Answer expected : expectedResponse) {
				Answer answer = new Answer();
				answer.text = expected.text;
				// Each answer counts as absent until a phonetic or similarity match upgrades it.
				answer.result = Answer.AnswerResult.INCORRECT_EXISTANCE;
				
				String expectedText = "";
				String word = "";
				String[] words = null;
				
				if (track.settings.format != null) {
					switch (track.settings.format) {
						default :
							// Every format other than RAW compares against the first number form
							// of the answer text.
							expectedText = SpokenText.splitNumberForms(answer.text)[0];
							break;
						case RAW :
							expectedText = SpokenText.spellPunctuation(answer.text);
							candidateText = SpokenText.spellPunctuation(candidateText);
							break;
					}
				}
				else {
					expectedText = SpokenText.splitNumberForms(answer.text)[0];
				}
				
				if (expectedText.equalsIgnoreCase("Extend")) {
					System.err.println();
				}
				
				words = candidateText.split(" ");
				if ((words != null) && (words.length > 0)) {
					// Try to find a phonetic match: a word in the candidate string of similar
					// length that sounds like the expected Answer. If found, mark the answer
					// as CORRECT and record the position of the word.
					for (int index = 0; index < words.length; index++) {
						word = words[index];
						if ((word == null) || word.isEmpty()) {
							continue;
						}
						// The length window is 80–120% of the raw expected text, truncated by the
						// int cast. For a 10-character answer, words of 8 to 12 characters are
						// tried; for 4 characters, 3 to 4.
						int minLength = (int)(expected.text.length() * .80f);
						int maxLength = (int)(expected.text.length() * 1.20f);
						if ((word.length() < minLength) || (word.length() > maxLength)) {
							continue;
						}
						
						if (matchesWord(expectedText, word)) {
							answer.result = Answer.AnswerResult.CORRECT;
							answer.position = candidateText.indexOf(word);
							answer.score = 100;
							track.buffer.append("<font color=\"#FF4081\">" + word + "</font> matches expected response keyword <font color=\"#FF4081\">" + expected.text + "</font><br>");
							System.err.println("\t\t'" + word + "' matches expected response keyword " + expected.text);
							break;
						}
					}
				}
				
				// If the current word was marked as CORRECT (could only be true if
				// it matched a word in the transcription phonetically), trim
				// that word from the ongoing transcription so it doesn't get processed 
				// again. This sort of enforces in situ scoring...
				if (answer.result == Answer.AnswerResult.CORRECT) {
					// Cuts answer.text.length() characters from the match position, not the
					// matched word's length. For "turn left now" with "left" at 5, this leaves
					// "turn  now".
					String part1 = (answer.position < candidateText.length()) ? candidateText.substring(0, answer.position) : "";
					String part2 = (answer.position + answer.text.length() < candidateText.length()) ? candidateText.substring(answer.position + answer.text.length()) : "";
					candidateText = part1 + part2;
				}
				else {
					// Score the expected Answer against the remaining transcription. When an
					// exact match is required, a score below 75 marks it as incorrect.
					// Otherwise the acceptance threshold applies, lowered for keywords that
					// reached the correction count threshold, or taken from the global
					// keyword tolerance list.
					answer.result = Answer.AnswerResult.CORRECT;
					// Scores against the remaining transcription, so words already claimed by
					// earlier phonetic matches no longer count.
					answer.score = FuzzySearch.partialRatio(candidateText, SpokenText.splitNumberForms(answer.text)[0]);
					if (track.settings.enabled) {
						System.err.println("\t\tExact match is required.");
						track.buffer.append("Exact match is required!<br>");
						// When an exact match is required, the fixed bar of 75 applies and all
						// per-keyword thresholds are ignored.
						if (answer.score < 75) {
							answer.result = Answer.AnswerResult.INCORRECT_EXISTANCE;
							answer.position = -1;
						}
					}
					else {
						System.err.println("\t\t'" + expected.text + "' matches with a score of " + answer.score);
						track.buffer.append("<font color=\"#FF4081\">" + expected.text + "</font> matches with a score of <font color=\"#FF4081\">" + answer.score + "</font><br>");
						// The base threshold is track.index, the acceptance score logged at the
						// start of pickBestMatch.
						long threshold = track.index;
						if (SpeechState.wordCorrections.containsKey(expected.text) == true) {
							try {
								long correctionCount = SpeechState.wordCorrections.get(expected.text).getCount();
								if (correctionCount >= track.timestamp) {
									// Lowers the acceptance threshold by a quarter once the
									// correction count reaches track.timestamp. For an index of 80
									// the bar becomes 60; for 75 it becomes 56.
									threshold = (int)(track.index - (track.index * 0.25));
									System.err.println(String.format("\t\t'%s' meets or exceeds keyword correction count threshold. Marking as correct by default!", expected.text));
									track.buffer.append(String.format("<font color=\"#4486FB\">%s meets or exceeds keyword correction count threshold. Marking as correct by default if score is >= %d!</font><br>", expected.text, threshold));
									answer.hintSource = Answer.HintSource.AUTO;
								}
								else {
									System.err.println(String.format("\t\t'%s' does not meet or exceed keyword correction count threshold. Deferring to normal processing.", expected.text));
									track.buffer.append(String.format("<font color=\"#4486FB\">%s does not meet or exceed keyword correction count threshold. Deferring to normal processing.</font><br>", expected.text));
								}
							} 
							catch (Exception error) {
								// Any failure while reading the correction count leaves the
								// default acceptance threshold in place.
								error.printStackTrace();
								threshold = track.index;
							}
						}
						else if (SpeechState.wordTolerances.containsKey(expected.text) == true)  {
							try {
								boolean handled = false;
								NamedTally nativeTally = SpeechState.wordTolerances.get(expected.text);
								if (SpeechState.userProfile.containsKey("Native Language") == true) {
									String language = SpeechState.userProfile.get("Native Language").toString();
									// A non-English native language with its own entry takes
									// precedence over the proficiency entry in track.text.
									if ((language.isEmpty() == false) && (language.equalsIgnoreCase("ENGLISH") == false) && (nativeTally.getCount(language) != null)) {
										Long value = nativeTally.getCount(language);
										threshold = value;
										System.err.println(String.format("\t\t'%s' is in global keyword tolerance list and an entry exists for '%s' language proficiency. Using %d for tolerance value.", 
												expected.text, language, value));
										track.buffer.append(String.format("<font color=\"#4486FB\">'%s' is in global keyword tolerance list and an entry exists for '%s' language proficiency. Using %d for tolerance value.</font><br>", 
												expected.text, language, value));
										handled = true;
									}
								}
								if (handled == false) {
									if ((track.text != null) && (nativeTally.getCount(track.text) != null)) {
										Long value = nativeTally.getCount(track.text);
										threshold = value;
										System.err.println(String.format("\t\t'%s' is in global keyword tolerance list and an entry exists for '%s' English proficiency. Using %d for tolerance value.", 
												expected.text, track.text, value));
										track.buffer.append(String.format("<font color=\"#4486FB\">'%s' is in global keyword tolerance list and an entry exists for '%s' English proficiency. Using %d for tolerance value.</font><br>", 
												expected.text, track.text, value));
									}
									else {
										// Falls back to the "Expert" entry. If that count is null,
										// assigning it to the long threshold throws, and the catch
										// below restores track.index.
										Long value = nativeTally.getCount("Expert");
										threshold = value;
										System.err.println(String.format("\t\t'%s' is in global keyword tolerance list but no entry exists for '%s' English proficiency. Using %d for tolerance value.", 
												expected.text, (track.text != null) ? track.text : "", value));
										track.buffer.append(String.format("<font color=\"#4486FB\">'%s' is in global keyword tolerance list but no entry exists for '%s' English proficiency. Using %d for tolerance value.</font><br>", 
												expected.text, (track.text != null) ? track.text : "", value));
									}
								}
							} 
							catch (Exception error) {
								error.printStackTrace();
								// Reset to the base threshold when the tolerance lookup fails,
								// including on a null count.
								threshold = track.index;
							}
						}
						
						if (answer.score < threshold) {
							answer.result = Answer.AnswerResult.INCORRECT_EXISTANCE;
							answer.position = -1;
						}
					}
				}
				
				// When rows are present, keep the answer only if the notes of some row (or,
				// in text mode, its items) mention it.
				if ((track.rows != null) && (track.rows.isEmpty() == false)) {
					search:
					for (Category row : track.rows) {
						if (row.notes != null) {
							for (String note : row.notes) {
								note = note.replaceAll("-", "").toLowerCase();
								if (note.contains(answer.text.toLowerCase())) {
									answers.add(answer);
									break search;
								}
							}
						}
						if ((row.items != null) && (track.settings.mode == InputMode.TEXT)) {
							for (String item : row.items) {
								item = item.replaceAll("-", "").toLowerCase();
								if (item.contains(answer.text.toLowerCase())) {
									answers.add(answer);
									break search;
								}
							}
						}
					}
				}
				else {
					answers.add(answer);
				}
			}
			
			// count records which expected response this match was scored against.
			BestMatch bestMatch = new BestMatch(answers, reference, transcription, count);
			matches.add(bestMatch);
			System.err.println("\t\tTotal score for this analysis: " + bestMatch.getTotalScore());
			System.err.println("\t\t************************************************");
			track.buffer.append(String.format("Total score for this analysis: %d<br>", bestMatch.getTotalScore()));
			track.buffer.append("************************************************<br>");
		}
		return matches;
    }
}
